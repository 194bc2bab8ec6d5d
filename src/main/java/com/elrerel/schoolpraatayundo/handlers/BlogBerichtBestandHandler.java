/*
 * Keeps the files attached to one blog post, loaded from the database by kindid and refreshed
 * through action 33. setCallCollectorListener builds the response listener and then calls the base
 * method. haalBestandenOp registers the listener and queues the request with the highest epoch,
 * the model's school ID and the post ID. Replies for other posts are ignored, and items are added
 * or updated by veldid. The override of removeObjectsWhereIDsNotInProvidedArray prunes only this
 * post's files.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBerichtBestandObject;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogBerichtBestandHandler extends BaseHandler {
	private int blogBerichtID;

	public BlogBerichtBestandHandler(int blogBerichtID) {
		this.blogBerichtID = blogBerichtID;
		loadFromDatabase(BlogBerichtBestandObject.class, "veldid", " WHERE kindid = " + this.blogBerichtID);
	}

	@Override
	protected void setCallCollectorListener() {
		this.callCollectorListener = new CallCollectorListener() {
			@Override
			public void onActionResponse(String method, String status, Object data) {
				if (method.equals("33")) {
					JSONObject jsonObject = (JSONObject) data;
					// A reply for another post's ID is ignored, so handlers for different posts
					// can share action 33.
					if (JSON.getIntFromJSONObject(jsonObject, "kindid") == blogBerichtID) {
						if (status.equals("ok")) {
							JSONArray jsonArray = JSON.getJSONArrayFromData(jsonObject, "bestanden");
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject o = JSON.getJSONObjectFromJSONArray(jsonArray, i);
								BlogBerichtBestandObject bestand = (BlogBerichtBestandObject) getObjectByID(JSON.getIntFromJSONObject(o, "veldid"));
								if (bestand == null) {
									bestand = new BlogBerichtBestandObject(o);
									addObject(bestand);
								} else {
									bestand.updateObjectWithJSONObject(o);
								}
							}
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
				actionnoInternetConnection("33");
			}
		};
		super.setCallCollectorListener();
	}

	public void haalBestandenOp() {
		CallCollector.addCallCollectorListener(callCollectorListener);
		HashMap<String, Object> params = new HashMap<>();
		params.put("epochBlogBerichtBestanden", getHighestEpoch());
		// The school ID comes from the model, because this handler stores only the post ID.
		params.put("schoolid", SchoolPraatModel.getSchoolID());
		params.put("blogberichtid", blogBerichtID);
		CallCollector.addAction("33", params);
	}

	@Override
	public void removeObjectsWhereIDsNotInProvidedArray(JSONArray jsonArray) {
		// An empty list removes nothing, so an empty valideids never clears the stored files.
		if (jsonArray.length() > 0) {
			ArrayList<Integer> guidsGet = new ArrayList<>();
			ArrayList<Integer> guidsTeVerwijderen = new ArrayList<>();
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				guidsGet.add(JSON.getIntFromJSONArray(jsonArray, i));
			}
			Iterator<BaseObject> iter = objects.values().iterator();
			while (iter.hasNext()) {
				BaseObject object = iter.next();
				// Only files of this post are candidates; for example, valid IDs [5, 7] with
				// stored files 5, 6 and 7 of this post removes 6.
				if (!guidsGet.contains(object.getID()) && object.getKindid() == blogBerichtID) {
					guidsTeVerwijderen.add(object.getID());
				}
			}

			// IDs are collected first and removed afterwards, so the map is not changed while its
			// values are being iterated.
			for (Integer guidTeVerwijderen : guidsTeVerwijderen) {
				removeObjectByID(guidTeVerwijderen);
			}
		}
	}
}
