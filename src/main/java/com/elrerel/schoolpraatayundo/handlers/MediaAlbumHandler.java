/*
 * Holds the media albums of a single school, loaded from the database filtered on kindid, with the
 * retention-limit cleanup run straight after loading. haalMediaAlbumOp queues action 6 with the
 * highest local epoch. The listener acts only on responses whose kindid matches the school. On
 * "ok" it adds new albums, updates known ones and removes those whose ids are not listed in
 * valideids; otherwise it reports a failure. Removing all albums also clears each album's media
 * items.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.MediaAlbum;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaAlbumHandler extends BaseHandler
{
    private int schoolID;

    public MediaAlbumHandler(int schoolID)
    {
        this.schoolID = schoolID;
        loadFromDatabase(MediaAlbum.class, "veldid", " WHERE kindid = " + this.schoolID);
        // This overload is called with only the flag, with no object list passed.
        removeFilesThatHitTheRetentionLimit(true);
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String response, Object data) {
                if(action.equals("6"))
                {
                    JSONObject jsonObjectTemp = (JSONObject) data;
                    int schoolIDjson = JSON.getIntFromJSONObject(jsonObjectTemp, "kindid");
                    if(schoolIDjson == MediaAlbumHandler.this.schoolID)
                    {
                        if(response.equals("ok"))
                        {
                            JSONArray jsonArray = JSON.getJSONArrayFromData(jsonObjectTemp, "mediaalbums");
                            JSONObject mediaAlbumJson;
                            MediaAlbum mediaAlbumLocal;
                            int aantalItems = jsonArray.length();

                            for (int i = 0; i <aantalItems ; ++i) {
                                mediaAlbumJson = JSON.getJSONObjectFromJSONArray(jsonArray, i);
                                // Albums are matched on veldid: unknown ids are created and added,
                                // while known ones are updated in place without an explicit save.
                                mediaAlbumLocal = (MediaAlbum) getObjectByID(JSON.getIntFromJSONObject(mediaAlbumJson,"veldid"));
                                if( mediaAlbumLocal == null)
                                {
                                    mediaAlbumLocal = new MediaAlbum(mediaAlbumJson);
                                    addObject(mediaAlbumLocal);
                                }
                                else
                                {
                                    mediaAlbumLocal.updateObjectWithJSONObject(mediaAlbumJson);
                                }
                            }
                            // Local albums whose ids are missing from valideids are dropped after
                            // the merge.
                            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObjectTemp, "valideids"));
                            actionCompletedSuccesfully(action, response);
                        }
                        else
                        {
                            actionCompletedFailure(action, response);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection()
            {
                actionnoInternetConnection("6");
            }
        };
    }

    public int getSchoolID()
    {
        return schoolID;
    }

    /*
    Actie 6: haalt de media albums op
     */
    public void haalMediaAlbumOp()
    {
        // Registers the listener again before each request, like the other fetch methods.
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("epochMediaAlbums", getHighestEpoch());
        parameters.put("schoolid", schoolID);
        CallCollector.addAction("6", parameters, 3);
    }

    @Override
    public void removeAllObjects()
    {
        // Each album's media items are cleared through the handler for that album id before the
        // albums themselves are removed, because the album ids are read from objects, which the
        // base removal empties.
        for (BaseObject object : objects.values())
        {
            Factory.getMediaItemHandlerInstance(object.getID()).removeAllObjects();
        }
        super.removeAllObjects();
    }
}
