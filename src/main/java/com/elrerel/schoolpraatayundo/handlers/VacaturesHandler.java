/*
 * Keeps one school's vacancy records in step with the server. The constructor loads the stored
 * records whose kindid equals the school ID and builds a listener. The listener takes part only in
 * action "11" and only in responses whose kindid matches this handler's school. haalVacaturesOp
 * registers that listener and queues the request, so it only works on an instance whose
 * constructor has already run. On an "ok" response the returned items are merged into the records
 * and the IDs in valideids are passed to removeObjectsWhereIDsNotInProvidedArray.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.Vacatures;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class VacaturesHandler extends BaseHandler{
    private int schoolID;

    public VacaturesHandler(int schoolID) {
        this.schoolID = schoolID;
        // The WHERE clause is built by concatenating the int school ID, so it never needs quoting;
        // records are keyed on the "veldid" column.
        this.loadFromDatabase(Vacatures.class, "veldid", " WHERE kindid = " + this.schoolID);
        this.removeFilesThatHitTheRetentionLimit(true);

        this.callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String ID, String status, Object data) {
                // The listener sees responses for every action ID, so anything other than "11" is
                // ignored.
                if (ID.equals("11")) {
                    JSONObject jsonObject = (JSONObject)data;

                    int vacatureSchoolID = JSON.getIntFromJSONObject(jsonObject, "kindid");
                    // This compares the response's kindid with the captured constructor argument,
                    // so a response for another school's handler leaves this one untouched.
                    if (vacatureSchoolID == schoolID) {
                        if (status.equals("ok")) {
                            JSONArray vacatureItems = JSON.getJSONArrayFromData(jsonObject, "vacatureItems");
                            int size = vacatureItems.length();

                            for (int i = 0; i < size; i++) {
                                JSONObject vacatureItem = JSON.getJSONObjectFromJSONArray(vacatureItems, i);

                                // Items are matched on veldid: an unknown ID creates and adds a
                                // new Vacatures, and a known one is updated in place, so receiving
                                // the same item twice never duplicates it.
                                Vacatures vacatures = (Vacatures)getObjectByID(JSON.getIntFromJSONObject(vacatureItem, "veldid"));
                                if (vacatures == null) {
                                    vacatures = new Vacatures(vacatureItem);
                                    addObject(vacatures);
                                }
                                else {
                                    vacatures.updateObjectWithJSONObject(vacatureItem);
                                }
                            }

                            // This runs only after the merge loop, so items added in this same
                            // response are already present when valideids is applied.
                            JSONArray validIDs = JSON.getJSONArrayFromData(jsonObject, "valideids");
                            removeObjectsWhereIDsNotInProvidedArray(validIDs);
                            actionCompletedSuccesfully(ID, status);
                        }
                        else {
                            // On a status other than "ok" no stored records are changed; only the
                            // failure is reported.
                            actionCompletedFailure(ID, status);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                // A lost connection is reported under the same action ID the request was queued
                // with.
                actionnoInternetConnection("11");
            }
        };
    }

    public int getSchoolID() {
        return schoolID;
    }

    public void haalVacaturesOp() {
        // Registration happens on every call rather than in the constructor.
        CallCollector.addCallCollectorListener(this.callCollectorListener);

        HashMap<String, Object> values = new HashMap<String, Object>();
        // The payload carries the highest epoch among the stored records, along with the school
        // ID.
        values.put("epochVacatures", getHighestEpoch());
        values.put("schoolid", this.schoolID);

        CallCollector.addAction("11", values, 3f);
    }
}
