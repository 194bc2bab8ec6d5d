/*
 * Keeps one school's blog posts, loaded from the database by kindid and refreshed through action
 * 31, and builds the lists shown to the user. The constructor applies the retention limit
 * separately to the group-independent list and to the chosen-groups list from getBlogBerichten.
 * The listener merges action 31 replies for this school and passes the account-completeness check
 * to the default handling. getBlogBerichten filters posts by their comma-separated groups and may
 * append a MeerLadenItem. loadMoreData later sends that item's data as a new action 31 request.
 */
package com.elrerel.schoolpraatayundo.handlers;

import android.content.SharedPreferences;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBericht;
import com.elrerel.schoolpraatayundo.dataClasses.MeerLadenItem;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogBerichtHandler extends BaseHandler {
	private int schoolID;

	public BlogBerichtHandler(int schoolID) {
		this.schoolID = schoolID;
		loadFromDatabase(BlogBericht.class, "veldid", " WHERE kindid = " + this.schoolID);
		// Each list gets its own retention pass: first the group-independent posts, then the posts
		// for the user's chosen groups.
		removeFilesThatHitTheRetentionLimit(true, getBlogBerichten(true, false));
		removeFilesThatHitTheRetentionLimit(true, getBlogBerichten(false, true));
	}

	public void checkOfAccountVolledigGevuldIsVoorBlogBerichten(int schoolID) {
		// Uses the passed school ID rather than the field, and queues the check as a separate
		// action.
		HashMap<String, Object> params = new HashMap<>(1);
		params.put("schoolid", schoolID);
		CallCollector.addAction("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_BLOG_BERICHTEN", params, 5.0F, true);
	}

	@Override
	protected void setCallCollectorListener() {
		this.callCollectorListener = new CallCollectorListener() {
			@Override
			public void onActionResponse(String method, String status, Object data) {
				if (method.equals("31")) {
					JSONObject jsonObject = (JSONObject) data;
					// Replies for another school are skipped, so handlers for different schools
					// can share action 31.
					if (JSON.getIntFromJSONObject(jsonObject, "kindid") == schoolID) {
						if (status.equals("ok")) {
							JSONArray jsonArray = JSON.getJSONArrayFromData(jsonObject, "blogberichten");
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject o = JSON.getJSONObjectFromJSONArray(jsonArray, i);
								BlogBericht blogBericht = (BlogBericht) getObjectByID(JSON.getIntFromJSONObject(o, "veldid"));
								if (blogBericht == null) {
									blogBericht = new BlogBericht(o);
									addObject(blogBericht);
								} else {
									blogBericht.updateObjectWithJSONObject(o);
								}
							}
							removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
							actionCompletedSuccesfully(method, status);
						} else {
							actionCompletedFailure(method, status);
						}
					}
				} else if (method.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_BLOG_BERICHTEN")) {
					// This reply changes no stored posts; it is passed on to the base handling.
					handleActionDefaultWay(method, status);
				}
			}

			@Override
			public void noInternetConnection() {
				// Only action 31 is reported on a lost connection; the account check is not.
				actionnoInternetConnection("31");
			}
		};
		super.setCallCollectorListener();
	}

	public ArrayList<BaseObject> getBlogBerichten(boolean groepenOnafhankelijk, boolean gekozenGroepen) {
		ArrayList<BaseObject> returnArray = new ArrayList<>(getNumberOfObject());
		// The user's chosen push groups for this school decide which group posts qualify for the
		// chosen-groups list.
		List<String> gekozenPushGroepen = SchoolPraatModel.getGekozenPushGroepen(schoolID);
		for (String groep : gekozenPushGroepen) {
			SchoolPraatModel.log("gekozenPushGroepen: " + groep);
		}
		List<BaseObject> cloned = getAllObjectsSortedCloned();
		Iterator<BaseObject> iterator = cloned.iterator();
		while (iterator.hasNext()) {
			BlogBericht bericht = (BlogBericht) iterator.next();
			String berichtGroepen = bericht.getGroepen();
			//Zonder groepen is een bericht alleen zichtbaar bij groepsonafhankelijk laden
			if (groepenOnafhankelijk == true && berichtGroepen == null) {
				returnArray.add(bericht);
			} else if (berichtGroepen != null) {
				// Each comma-separated group is tested until one matches. For example, groups 3,-1
				// qualify for the independent list through -1, and for the chosen list when the
				// user's groups include 3. An empty groups string splits into one empty token, so
				// it counts as group-independent.
				String[] array = berichtGroepen.split(",");
				for (String groep : array) {
					if (groepenOnafhankelijk == true && groep.isEmpty()) {
						returnArray.add(bericht);
						break;
					} else if (groepenOnafhankelijk == true && groep.equals("-1")) {
						returnArray.add(bericht);
						break;
					} else {
						//Een blogbericht is alleen zichtbaar als de groep van het bericht in de groepen van de user zit
						if (!groep.isEmpty() && gekozenPushGroepen.contains(groep) && gekozenGroepen == true) {
							returnArray.add(bericht);
							break;
						}
					}
				}
			}
		}
		// Sorting happens before the MeerLadenItem is appended, so that item always ends up last.
		Collections.sort(returnArray);
		// The load-more decision uses the last of all stored posts, not the last filtered one, so
		// the item can appear even when that post was filtered out.
		if (cloned.size() > 0) {
			addMeerLadenItemAlsDatNodigIs(returnArray, (BlogBericht) cloned.get(cloned.size() - 1));
		}
		return returnArray;
	}

	public int getSchoolID() {
		return schoolID;
	}


	public void haalBlogBerichtenOp(boolean showLoading) {
		CallCollector.addCallCollectorListener(callCollectorListener);
		HashMap<String, Object> params = new HashMap<>();
		params.put("epochBlogBerichten", getHighestEpoch());
		params.put("schoolid", schoolID);
		SharedPreferences sp = SchoolPraatModel.getSharedPreferences();
		// Without preferences, the device ID and groups are left out; with preferences, absent
		// keys are sent as empty strings.
		if (sp != null) {
			params.put("deviceid", sp.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
			params.put("groepen", sp.getString("pushgroepen_" + schoolID, ""));
		}
		CallCollector.addAction("31", params, 3.0F, showLoading, false);
	}

	@Override
	public void loadMoreData(Object data) {
		// Only a HashMap, such as the one built by getDataVoorMeerladenItem, is queued; anything
		// else is ignored.
		if (data != null && data instanceof HashMap<?, ?>) {
			CallCollector.addAction("31", (HashMap<String, Object>) data);
		}
	}

	private void addMeerLadenItemAlsDatNodigIs(List<BaseObject> returnArray, BlogBericht laatsteItem) {
		// An item is added only when the last post's flag is exactly ja.
		if (returnArray != null && laatsteItem != null && laatsteItem.getMeerblogberichten().equals("ja")) {
			MeerLadenItem meerLadenItem = new MeerLadenItem();
			meerLadenItem.setData(getDataVoorMeerladenItem(laatsteItem));
			returnArray.add(meerLadenItem);
		}
	}

	private HashMap<String, Object> getDataVoorMeerladenItem(BlogBericht laatsteItem) {
		HashMap<String, Object> hashMap = new HashMap<>(5);
		if (laatsteItem != null) {
			// The epoch is set to 0, and the last post's date, time and ID are stored for the
			// action 31 request that loadMoreData sends.
			hashMap.put("epochBlogBerichten", 0);
			hashMap.put("schoolid", schoolID);
			hashMap.put("laatstedatum", laatsteItem.getDatum());
			hashMap.put("laatstetijd", laatsteItem.getTijdstip());
			hashMap.put("veldidsmetzelfdedatumentijd", laatsteItem.getID());
		}
		return hashMap;
	}
}
