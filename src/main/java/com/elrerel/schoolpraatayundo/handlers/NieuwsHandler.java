package com.elrerel.schoolpraatayundo.handlers;

import android.content.SharedPreferences;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.MediaViewerObject;
import com.elrerel.schoolpraatayundo.dataClasses.MeerLadenItem;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the news items of one school, synced through action "5", with support for loading older
 * items in pages.
 */
public class NieuwsHandler extends BaseHandler
{
	private int schoolID;
	
	//Nieuws
	public NieuwsHandler(int pSchoolID)
	{
		schoolID = pSchoolID;
		
		loadFromDatabase(Nieuws.class, "veldid", " WHERE kindid = " + schoolID);		
		
		//Verwijder de nieuwsitems die de bewaarlimiet hebben bereikt.
		removeFilesThatHitTheRetentionLimit(true, getAllObjectsSorted());
		
		callCollectorListener = new CallCollectorListener()
		{
			//Als nieuwsitems afkomen van de server dan komen ze voorbij op deze manier
			@Override
			public void onActionResponse(String pAction, String pNetworkStatus, Object pResponse) 
			{	
				if(pAction.equals("5"))
				{
					JSONObject jsonObject = (JSONObject)pResponse;
					
					//Hier wordt eerst gekeken of het wel het nieuws voor de school is
					if(JSON.getIntFromJSONObject(jsonObject, "kindid") == schoolID)
					{
						if(pNetworkStatus.equals("ok"))
						{
							JSONArray allNieuwsItems = JSON.getJSONArrayFromData(jsonObject, "nieuwsitems");
							
							int lenghtNieuwsItems = allNieuwsItems.length();
							
							for(int i = 0; i < lenghtNieuwsItems; i++)
							{
								JSONObject nieuwsItemObject = JSON.getJSONObjectFromJSONArray(allNieuwsItems, i);
								
								Nieuws nieuwsItem = (Nieuws)NieuwsHandler.this.getObjectByID(JSON.getIntFromJSONObject(nieuwsItemObject, "veldid"));
								
								if(nieuwsItem == null)
								{
									nieuwsItem = new Nieuws(nieuwsItemObject);
									
									NieuwsHandler.this.addObject(nieuwsItem);	
								}
								else
									nieuwsItem.updateObjectWithJSONObject(nieuwsItemObject);
							}
							
							NieuwsHandler.this.removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
							
							NieuwsHandler.this.actionCompletedSuccesfully(pAction, pNetworkStatus);
						}
						else
							NieuwsHandler.this.actionCompletedFailure(pAction, pNetworkStatus);
					}
				}
			}
			
			@Override	
			public void noInternetConnection() 
			{
				NieuwsHandler.this.actionnoInternetConnection("5");
			}
		};
	}
	//Nieuws

	//Properties
	public int getSchoolID()
	{
		return schoolID;
	}

	//Late loading
	/** Zet de data in deze parameter als deze data nodig zijn voor late loading. Dit moet een class van HashMap zijn. */
	@Override
	public void loadMoreData(Object pData) 
	{
		// Only an exact HashMap is accepted; any subclass or other type is silently ignored.
		if(pData != null && pData.getClass().equals(HashMap.class))
			CallCollector.addAction("5", (HashMap<String, Object>)pData);
	}
	
	/** Geeft de gesorteerde lijst met objecten van dit type. Als het laatste nieuwsitem aangeeft dat er meer nieuws is, wordt een 'meer-laden' item aan de lijst toegevoegd. */
	@Override
	public List<BaseObject> getAllObjectsSortedCloned() 
	{			
		List<BaseObject> returnList = super.getAllObjectsSortedCloned();
		
		// The 'load more' item is added only after the last, oldest item in sort order, and only
		// when that item says "ja".
		if(returnList != null && returnList.size() > 0)
		{
			Nieuws nieuwsItem = (Nieuws)returnList.get(returnList.size() - 1);
			
			if(nieuwsItem != null && nieuwsItem.getMeernieuws().equals("ja"))
			{
				MeerLadenItem meerLadenItem = new MeerLadenItem();
				
				meerLadenItem.setData(getDataVoorMeerladenItem(nieuwsItem));				
				
				returnList.add(meerLadenItem);
			}
		}
		
		return returnList;
	}
	//Late loading
	
	//Public methods
	public void haalNieuwsOp() 
	{
		CallCollector.addCallCollectorListener(callCollectorListener);
		
		HashMap<String, Object> opties = new HashMap<String, Object>();
		
		opties.put("epochNieuws", getHighestEpoch());
		opties.put("schoolid", schoolID);
		
		SharedPreferences prefs = SchoolPraatModel.getSharedPreferences();
		
		// Without shared preferences the request goes out without a deviceid; with them but no
		// stored id, an empty string is sent.
		if(prefs != null)
			opties.put("deviceid", prefs.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
		
		CallCollector.addAction("5", opties, 3.0F);
	}
	//Public methods
	
	//Private methods
	private HashMap<String, Object> getDataVoorMeerladenItem(Nieuws pNieuwsItem)
	{
		//Het late loading laad de items die ouder zijn dan huidig item
		HashMap<String, Object> returnData = new HashMap<String, Object>(5);
			
		//Deze info zijn feitelijk de data voor late loading
		if(pNieuwsItem != null)
		{
			// Epoch 0 asks for items regardless of change time; date, time and id of the last
			// shown item mark where the older page starts.
			returnData.put("epochNieuws", 0);
			returnData.put("schoolid", schoolID);
			returnData.put("laatstedatum", pNieuwsItem.getDatum());
			returnData.put("laatstetijd", pNieuwsItem.getTijdstip());
			returnData.put("veldidsmetzelfdedatumentijd", pNieuwsItem.getID());
		}
		
		return returnData;
	}
	//Private methods
	
	public void fillListWithMediaViewerObjects(List<BaseObject> pDestination, Integer pNieuwsItemID)
	{
		if(pDestination != null)
		{
			Nieuws nieuwsItem = (Nieuws)getObjectByID(pNieuwsItemID);
			
			if(nieuwsItem != null)
			{
				if(nieuwsItem.getAfbeeldingApp() != null && !nieuwsItem.getAfbeeldingApp().equals(""))
				{
					File file = new File(nieuwsItem.getAfbeeldingApp());
					
					if(file.isFile())
						pDestination.add(new MediaViewerObject(nieuwsItem.getAfbeeldingApp(), nieuwsItem.getAfbeeldingApp(), nieuwsItem.getTitel(), nieuwsItem.getOmschrijving(), null));
				}
				
				if(nieuwsItem.getAfbeelding2App() != null && !nieuwsItem.getAfbeelding2App().equals(""))
				{
					File file = new File(nieuwsItem.getAfbeelding2App());
					
					if(file.isFile())
						pDestination.add(new MediaViewerObject(nieuwsItem.getAfbeelding2App(), nieuwsItem.getAfbeelding2App(), nieuwsItem.getTitel(), nieuwsItem.getOmschrijving(), null));
				}
				
				if(nieuwsItem.getAfbeelding3App() != null && !nieuwsItem.getAfbeelding3App().equals(""))
				{
					File file = new File(nieuwsItem.getAfbeelding3App());
					
					if(file.isFile())
						pDestination.add(new MediaViewerObject(nieuwsItem.getAfbeelding3App(), nieuwsItem.getAfbeelding3App(), nieuwsItem.getTitel(), nieuwsItem.getOmschrijving(), null));
				}
			}
		}
	}
}
