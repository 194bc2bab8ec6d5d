/*
 * Keeps the agenda items of one school and refreshes them through action 4. The constructor loads
 * the cached rows whose kindid equals the given ID, applies the retention limit and builds the
 * response listener. haalAgendaOp registers that listener with CallCollector and queues action 4
 * with the highest stored epoch and the school ID. The listener then merges the reply into the
 * stored objects.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.Agenda;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgendaHandler extends BaseHandler {
	private int schoolID;

	public AgendaHandler(int schoolID) {
		this.schoolID = schoolID;
		loadFromDatabase(Agenda.class, "veldid", " WHERE kindid = " + this.schoolID);
		removeFilesThatHitTheRetentionLimit(true);

		this.callCollectorListener = new CallCollectorListener() {
			@Override
			public void onActionResponse(String method, String status, Object data) {
				if (method.equals("4")) {
					JSONObject jsonObject = (JSONObject) data;
					// Replies for another school's ID are skipped, so several handlers with
					// different IDs can listen to the same action.
					if (JSON.getIntFromJSONObject(jsonObject, "kindid") == AgendaHandler.this.schoolID) {
						if (status.equals("ok")) {
							JSONArray jsonArray = JSON.getJSONArrayFromData(jsonObject, "agendaitems");
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject o = JSON.getJSONObjectFromJSONArray(jsonArray, i);
								Agenda agenda = (Agenda) getObjectByID(JSON.getIntFromJSONObject(o, "veldid"));
								// Items are matched on veldid: unknown ones are added and known
								// ones are updated in place.
								if (agenda == null) {
									agenda = new Agenda(o);
									addObject(agenda);
								} else {
									agenda.updateObjectWithJSONObject(o);
								}
							}
							// Pruning against valideids runs only after every item in the reply
							// has been merged.
							removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
							actionCompletedSuccesfully(method, status);
						} else {
							actionCompletedFailure(method, status);
						}
					}
				}
			}

			@Override
			public void noInternetConnection() {
				// Reported for action 4 without a school check, because no response data is
				// available.
				actionnoInternetConnection("4");
			}
		};
	}

	public int getSchoolID() {
		return schoolID;
	}

	public void haalAgendaOp() {
		CallCollector.addCallCollectorListener(callCollectorListener);
		HashMap<String, Object> params = new HashMap<>();
		params.put("epochAgenda", getHighestEpoch());
		params.put("schoolid", schoolID);
		CallCollector.addAction("4", params, 3.0F);
	}
}
