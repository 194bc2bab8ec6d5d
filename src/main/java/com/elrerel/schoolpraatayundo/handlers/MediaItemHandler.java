/*
 * Keeps a local cache of the media items in one album and syncs it with the server through action
 * "7". The constructor loads the database rows whose kindid is the album and builds the listener.
 * haalMediaItemOp registers that listener and queues the request. The listener applies only
 * responses for this album: it inserts or updates items by veldid, then drops items missing from
 * valideids. fillListWithMediaViewerObjects turns the sorted cache into viewer objects for
 * display.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.MediaItem;
import com.elrerel.schoolpraatayundo.dataClasses.MediaViewerObject;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaItemHandler extends BaseHandler
{
	/**
	 * Album id used three ways: as the database filter (kindid), to pick out server responses
	 * meant for this album, and to limit which cached objects may be removed.
	 */
	private int mediaAlbumID;
	
	public MediaItemHandler(int pMediaAlbumID)
	{		
		mediaAlbumID = pMediaAlbumID;
		
		// The cache is filled from local storage before any server call, so items are available
		// offline until haalMediaItemOp runs.
		loadFromDatabase(MediaItem.class, "veldid", " WHERE kindid = " + mediaAlbumID);
		
		callCollectorListener = new CallCollectorListener()
		{
			@Override
			public void onActionResponse(String pAction, String pNetwerkStatus, Object pResponse) 
			{		
				// The listener may be called for other actions too; only action "7" is handled
				// here.
				if(pAction.equals("7"))
				{
					JSONObject responseObject = (JSONObject)pResponse;
					
					// Responses for other albums use the same action code and are ignored
					// entirely; neither success nor failure is reported for them.
					if(JSON.getIntFromJSONObject(responseObject, "kindid") == mediaAlbumID)
					{
						if(pNetwerkStatus.equals("ok"))
						{
							JSONArray mediaitems = JSON.getJSONArrayFromData(responseObject, "mediaitems");
							
							int lenghtMediaItems = mediaitems.length();
							
							for(int i = 0; i < lenghtMediaItems; i++)
							{
								JSONObject mediaItemObject = JSON.getJSONObjectFromJSONArray(mediaitems, i);
								
								// Lookup by veldid decides the case: null means a new item to add,
								// otherwise the existing object is updated in place.
								MediaItem menuItem = (MediaItem)MediaItemHandler.this.getObjectByID(JSON.getIntFromJSONObject(mediaItemObject, "veldid"));
								
								if(menuItem == null)
								{
									menuItem = new MediaItem(mediaItemObject);
									
									MediaItemHandler.this.addObject(menuItem);
								}
								else
									menuItem.updateObjectWithJSONObject(mediaItemObject);
							}
							
							// Runs after the upserts, so items just added from this response
							// survive whenever their ids are in valideids.
							MediaItemHandler.this.removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(responseObject, "valideids"));
							
							// Listeners are notified only after both the upserts and the removals,
							// so they see the final state.
							MediaItemHandler.this.actionCompletedSuccesfully(pAction, pNetwerkStatus);
						}
						else
							MediaItemHandler.this.actionCompletedFailure(pAction, pNetwerkStatus);
					}
				}
			}

			@Override
			public void noInternetConnection()
			{
				// Reported under action "7" no matter which album's request was pending.
				MediaItemHandler.this.actionnoInternetConnection("7");
			}
		};
	}
	
	//Properties
	public void fillListWithMediaViewerObjects(List<BaseObject> pDestination)
	{
		// Nothing is added when either list is null.
		if(pDestination != null && objects != null)
		{
			List<BaseObject> sortedItems = getAllObjectsSorted();
			
			synchronized (syncObjectObjects) 
			{
				for (BaseObject mediaItemBase : sortedItems) 
				{
					// An item with an image path is added only if that file exists on disk. If the
					// path is set but the file is missing, the item is skipped even when it has a
					// video URL, because the video branch runs only when the path is empty.
					if(((MediaItem)mediaItemBase).getAfbeeldingApp() != null && !((MediaItem)mediaItemBase).getAfbeeldingApp().equals(""))
					{
						File file = new File(((MediaItem)mediaItemBase).getAfbeeldingApp());
						
						if(file.isFile())
							pDestination.add(new MediaViewerObject(((MediaItem)mediaItemBase).getAfbeeldingApp(), mediaItemBase.getObjectID(), ((MediaItem)mediaItemBase).getTitel(), ((MediaItem)mediaItemBase).getOmschrijving(), ((MediaItem)mediaItemBase).getVideoUrl()));
					}
					else //Zonder afbeelding maar met een video-url wordt het item toch toegevoegd, zodat de video getoond kan worden.
						if(((MediaItem)mediaItemBase).getVideoUrl() != null && !((MediaItem)mediaItemBase).getVideoUrl().equals(""))						
							pDestination.add(new MediaViewerObject(((MediaItem)mediaItemBase).getAfbeeldingApp(), mediaItemBase.getObjectID(), ((MediaItem)mediaItemBase).getTitel(), ((MediaItem)mediaItemBase).getOmschrijving(), ((MediaItem)mediaItemBase).getVideoUrl()));
					
				}
			}
		}
	}
	
	public int getMediaAlbumID() 
	{
		return mediaAlbumID;
	}
	//Properties
	
	//Public methods
	public void haalMediaItemOp() 
	{
		// Registered before the action is queued so the response finds this listener.
		CallCollector.addCallCollectorListener(callCollectorListener);
		
		HashMap<String, Object> opties = new HashMap<String, Object>();
		
		opties.put("epochMediaItems", getHighestEpoch());
		opties.put("schoolid", SchoolPraatModel.getSchoolID());
		opties.put("mediaalbumid", mediaAlbumID);
		
		CallCollector.addAction("7", opties);
	}
	//Public methods
	@Override
	public void removeObjectsWhereIDsNotInProvidedArray(JSONArray pValideIDs)
	{	
		// An empty valideids array removes nothing, so an empty server list leaves every cached
		// item in place.
		if(pValideIDs.length() > 0)
		{
			//Lijst waarin alle ids komen te staan
			ArrayList<Integer> alleValideIDsAsIntegers = new ArrayList<Integer>();
			
			//Lijst waarin de ids komen te staan van de nietgevondenObjecten
			ArrayList<Integer> mogelijkVerwijderdeIDs = new ArrayList<Integer>();
			
			//Alle valideIDs doorlopen en in de lijst plaatsen
			int aantalValideIDs = pValideIDs.length(); 
			
			for (int i = 0; i < aantalValideIDs; i++) 
			{
				alleValideIDsAsIntegers.add(JSON.getIntFromJSONArray(pValideIDs, i));
			}
			
			//Nu de objects ids records flaggen die niet gevonden worden
			for (BaseObject object : objects.values()) 
			{	
				int id = object.getID();
				
				// Only objects of this album are candidates; an object with another kindid is kept
				// even if its id is absent.
				if(!alleValideIDsAsIntegers.contains(id) && object.getKindid() == mediaAlbumID)
					mogelijkVerwijderdeIDs.add(id); //Toch maar een lijstje aanleggen en na de foreach kunnen we ze oppakken en verwijderen
			}
			
			// Removal happens after the loop over objects.values(), so the map is not changed
			// while it is being iterated.
			for (Integer objectToDeleteID : mogelijkVerwijderdeIDs) 
			{
				removeObjectByID(objectToDeleteID);
			}
		}
	}
}
