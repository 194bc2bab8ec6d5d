/*
 * Caches push messages for one school, loaded by the superclass constructor with a kindid filter,
 * and synced through action "13". The sorted-list accessor is redirected so callers see only
 * messages addressed to everyone or to a group the user belongs to. The groups come from shared
 * preferences under "pushgroepen_" plus the school id. setCallCollectorListener builds the
 * response handler, which upserts messages by veldid and removes ids not in valideids.
 */
package com.elrerel.schoolpraatayundo.handlers;

import android.content.SharedPreferences;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.PushBericht;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushBerichtenHandler extends BaseHandler
{
	/**
	 * Assigned only after the superclass constructor returns; the listener reads this field when a
	 * response arrives.
	 */
	private int schoolID;

	public PushBerichtenHandler(int pSchoolID)
	{
		super(PushBericht.class, "veldid", " WHERE kindid = " + pSchoolID);
		
		schoolID = pSchoolID;
	}
	
	//Properties
	@Override
	public List<BaseObject> getAllObjectsSortedCloned()
	{			
		// Every caller of the sorted-cloned list gets the group-filtered view.
		return getAllRelevanteObjecten();
	}
	
	/** Geeft een gesorteerde lijst terug met de berichten die voor de groepen van deze gebruiker relevant zijn */
	public List<BaseObject> getAllRelevanteObjecten()
	{	
		ArrayList<BaseObject> returnObjects = new ArrayList<BaseObject>(getNumberOfObject());
		
		SharedPreferences prefs = SchoolPraatModel.getSharedPreferences();
		
		// Without shared preferences no message is added, not even those with empty groepids, and
		// an empty sorted list is returned.
		if(prefs != null)
		{
			// Comma-separated group ids. With no stored value, splitting "" yields one empty
			// entry, so the user matches no real group id.
			ArrayList<String> stuurbareGroepenVanGebruiker = new ArrayList<String>(Arrays.asList(prefs.getString("pushgroepen_" + schoolID, "").split(",")));
			
			synchronized (syncObjectObjects) 
			{
				for (BaseObject object : objects.values()) 
				{
					// Empty groepids means the message is for everyone.
					if(((PushBericht)object).getGroepids().equals(""))
						returnObjects.add(object);
					else
					{						
						//Kijken of minimaal een van de genoemde groepen is waarin deze gebruiker zit (of "-1"). Anders is voor deze gebruiker dit bericht niet relevant.
						ArrayList<String> groepenIDs = new ArrayList<String>(Arrays.asList(((PushBericht)object).getGroepids().split(",")));
						
						// Example: groepids "3,7" and stored groups "7,9" match on "7". The id
						// "-1" matches every user.
						for (String groepID : groepenIDs) 
						{
							if(groepID.equals("-1") || stuurbareGroepenVanGebruiker.contains(groepID))
							{
								returnObjects.add(object);
								
								// Stops after the first match so the message is added only once.
								break;
							}
						}
					}
				}
			}
		}
		
		// Sorted by the objects' natural ordering in every case, including the empty list.
		Collections.sort(returnObjects);
		
		return returnObjects;
	}
	
	//CallCollectorListener
	@Override
	protected void setCallCollectorListener() 
	{
		callCollectorListener = new CallCollectorListener()
		{
			//Als pushberichten afkomen van de server dan komen ze voorbij op deze manier
			@Override
			public void onActionResponse(String pAction, String pNetworkStatus, Object pResponse) 
			{	
				// Only action "13" responses are handled.
				if(pAction.equals("13"))
				{
					JSONObject jsonObject = (JSONObject)pResponse;
					
					// Several schools' handlers listen at once; only the response whose kindid is
					// this school is applied here.
					if(JSON.getIntFromJSONObject(jsonObject, "kindid") != schoolID)
						return;
					
					if(pNetworkStatus.equals("ok"))
					{
						JSONArray pushberichten = JSON.getJSONArrayFromData(jsonObject, "pushberichten");
						
						int lenghtBerichten = pushberichten.length();
						
						for(int i = 0; i < lenghtBerichten; i++)
						{
							JSONObject berichtObject = JSON.getJSONObjectFromJSONArray(pushberichten, i);
							
							// A null lookup by veldid means a new message; otherwise the existing
							// object is updated in place.
							PushBericht pushBericht = (PushBericht)PushBerichtenHandler.this.getObjectByID(JSON.getIntFromJSONObject(berichtObject, "veldid"));
							
							if(pushBericht == null)
							{
								pushBericht = new PushBericht(berichtObject);
								
								PushBerichtenHandler.this.addObject(pushBericht);
							}
							else
								pushBericht.updateObjectWithJSONObject(berichtObject);
						}
						
						// Applied after the upserts so messages just added from this response are
						// kept.
						PushBerichtenHandler.this.removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
						
						PushBerichtenHandler.this.actionCompletedSuccesfully(pAction, pNetworkStatus);
					}
					else
						PushBerichtenHandler.this.actionCompletedFailure(pAction, pNetworkStatus);
				}
			}
			
			@Override	
			public void noInternetConnection() 
			{
				PushBerichtenHandler.this.actionnoInternetConnection("13");
			}
		};
		
		// Called after the field is assigned, so the superclass runs with this listener already in
		// place.
		super.setCallCollectorListener();
	}
	//CallCollectorListener
	
	//Properties
	public int getSchoolID() 
	{
		return schoolID;
	}
	//Properties
	
	public void haalPushBerichtenOp() 
	{
		// Registered before the action is queued so the response reaches this listener.
		CallCollector.addCallCollectorListener(callCollectorListener);
		
		HashMap<String, Object> opties = new HashMap<String, Object>();
		
		opties.put("epochPushBerichten", getHighestEpoch());
		opties.put("schoolid", schoolID);
		
		CallCollector.addAction("13", opties, 3.0F);
	}

}
