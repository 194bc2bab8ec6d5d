/*
 * Keeps the media items of one blog post in sync with the server and turns them into viewer
 * entries. The constructor loads the stored items whose kindid equals the post ID and builds a
 * listener. haalMediaItemOp registers that listener and queues action "32" with the highest stored
 * epoch. When the response for this post arrives, items are added or updated by veldid, and items
 * of this post that are missing from "valideids" are removed. fillListWithMediaViewerObjects then
 * reads the sorted items to build the entries shown to the user.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.BlogBerichtMediaItem;
import com.elrerel.schoolpraatayundo.dataClasses.MediaViewerObject;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogBerichtMediaItemHandler extends BaseHandler {


    /**
     * Post ID used both as the database filter and to ignore responses that belong to other posts.
     */
    private int blogBerichtID;


    public BlogBerichtMediaItemHandler(int blogBerichtID) {

        this.blogBerichtID = blogBerichtID;
        loadFromDatabase(BlogBerichtMediaItem.class, "veldid", " WHERE kindid = " + this.blogBerichtID);


        // The listener only takes effect once haalMediaItemOp registers it with CallCollector.
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, Object object) {
                if (action.equals("32")) {
                    JSONObject response = ((JSONObject) object);
                    int parentID = JSON.getIntFromJSONObject(response, "kindid");
                    if (parentID == blogBerichtID) {//check of de actie voor dit blogbericht is.
                        if (notification.equals("ok")) {
                            BlogBerichtMediaItem blogberichtMediaItem;
                            JSONArray mediaItems = JSON.getJSONArrayFromData(response, "mediaitems");
                            int aantal = mediaItems.length();
                            for (int t = 0; t < aantal; t++) {
                                JSONObject mediaItem = JSON.getJSONObjectFromJSONArray(mediaItems, t);
                                // Looking the item up by veldid decides between creating a new
                                // item and updating the one already held, so a repeated response
                                // does not duplicate items.
                                blogberichtMediaItem = (BlogBerichtMediaItem) getObjectByID(JSON.getIntFromJSONObject(mediaItem, "veldid"));
                                if (blogberichtMediaItem == null) { //een nieuw mediaitem
                                    blogberichtMediaItem = new BlogBerichtMediaItem(mediaItem);
                                    addObject(blogberichtMediaItem);
                                } else {
                                    blogberichtMediaItem.updateObjectWithJSONObject(mediaItem);
                                }
                            }

                            //verwijder de items die niet meer valide zijn
                            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(response, "valideids"));

                            actionCompletedSuccesfully(action, notification);
                        } else {
                            // A notification other than "ok" leaves the held items untouched.
                            actionCompletedFailure(action, notification);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                // The failure is reported under action "32", the only action this handler sends.
                actionnoInternetConnection("32");
            }
        };


    }


    /**
     * Adds one entry per item whose image file exists on the device. When the image path is null
     * or empty, it adds one entry per item with a non-empty video URL instead, and items with
     * neither are skipped. The caller owns the list, and nothing is added if it is null.
     */
    public void fillListWithMediaViewerObjects(List<BaseObject> mediaViewerObjects) {
        if (mediaViewerObjects == null || objects == null) {
            return;
        }
        BlogBerichtMediaItem blogBerichtMediaItem;
        List<BaseObject> objects = getAllObjectsSorted();

        File file;
        synchronized (syncObjectObjects) {
            for (BaseObject object : objects) {
                blogBerichtMediaItem = (BlogBerichtMediaItem) object;
                if (blogBerichtMediaItem.getAfbeeldingApp() == null || blogBerichtMediaItem.getAfbeeldingApp().equals("")) {
                    if (blogBerichtMediaItem.getVideourl() != null && !blogBerichtMediaItem.getVideourl().equals("")) { //geen afbeelding maar een videourl is aanwezig
                        mediaViewerObjects.add(new MediaViewerObject(blogBerichtMediaItem.getAfbeeldingApp(), object.getObjectID(), blogBerichtMediaItem.getTitel(),blogBerichtMediaItem.getOmschrijving(),blogBerichtMediaItem.getVideourl()));
                    }
                    continue; //er is geen afbeelding
                }
                // The image path must name an existing regular file, so an item whose stored file
                // is missing or is a directory is dropped.
                file = new File(blogBerichtMediaItem.getAfbeeldingApp());
                if (file.isFile()) { //alleen toevoegen als het bestand daadwerkelijk aanwezig is op het apparaat
                    mediaViewerObjects.add(new MediaViewerObject(blogBerichtMediaItem.getAfbeeldingApp(), object.getObjectID(), blogBerichtMediaItem.getTitel(),blogBerichtMediaItem.getOmschrijving(),blogBerichtMediaItem.getVideourl()));
                }
            }
        }
    }

    public int getBlogBerichtID() {
        return blogBerichtID;
    }

    /**
     * Each call registers the listener and queues a new request, and the epoch tells the server
     * the newest change already held.
     */
    public void haalMediaItemOp() {
        CallCollector.addCallCollectorListener(callCollectorListener);

        HashMap<String, Object> data = new HashMap<>();
        data.put("epochBlogBerichtMediaItems", getHighestEpoch());
        data.put("schoolid", SchoolPraatModel.getSchoolID());
        data.put("blogberichtid", blogBerichtID);

        CallCollector.addAction("32", data);

    }

    @Override
    public void removeObjectsWhereIDsNotInProvidedArray(JSONArray validObjectIDs) {


        // An empty list of valid IDs removes nothing, so a response without IDs never clears the
        // post.
        if (validObjectIDs.length() > 0) {

            ArrayList<Integer> validIDs = new ArrayList<>(); // bevat alle id's van objecten die nog aanwezig moeten zijn, objecten die niet in deze lijst voorkomen worden verwijderd.
            ArrayList<Integer> verwijderLijst = new ArrayList<>();

            int aantal = validObjectIDs.length();

            for (int t =0; t < aantal; t++) {
                validIDs.add(JSON.getIntFromJSONArray(validObjectIDs, t));
            }
            for (BaseObject object : objects.values()) { //bepaal de ID's die verwijderd moeten worden
                // Only items of this post are candidates. Example: valideids [3, 5] with held
                // items 3, 4 and 5 of this post removes only item 4.
                if (!validIDs.contains(object.getID()) && object.getKindid() == blogBerichtID) {
                    verwijderLijst.add(object.getID());
                }
            }
            // verwijder objects
            for (Integer id : verwijderLijst) {
                // IDs are collected first and removed here, so the map is not changed while its
                // values are being iterated.
                removeObjectByID(id);
            }

        }

    }

}
