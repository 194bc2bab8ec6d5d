/*
 * Manages the messages of one chat conversation. It loads the stored rows for that conversation,
 * sends new and deleted messages to the server, and merges the server's responses back into the
 * held objects. A message being sent is kept in verstuurdChatGesprekBericht until the create
 * response arrives, so parseBerichten can match the returned copy by app_id and hand over its
 * file. The listener filters every response by gesprek_id and handles the create, delete and fetch
 * actions. getAllObjectsVoorWeergaven turns the held messages into a display list with date
 * headers and sender names.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBericht;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBerichtNaam;
import com.elrerel.schoolpraatayundo.dataClasses.HeaderItem;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGesprekBerichtHandler extends BaseHandler {
    /**
     * Message awaiting its create response, or null when none is pending. It is cleared after
     * every create response and on termination.
     */
    private ChatGesprekBericht verstuurdChatGesprekBericht;
    /**
     * School ID sent with every request.
     */
    private int schoolId;


    //constructor ChatGesprekBerichtHandler
    public ChatGesprekBerichtHandler(int gesprekId, int schoolId) {
        // Loads the stored messages whose kindid is the conversation ID. parentId is later
        // compared with gesprek_id in every response.
        super(ChatGesprekBericht.class, "veldid", " WHERE kindid = " + gesprekId);
        this.parentId = gesprekId;
        this.schoolId = schoolId;
    }

    public ChatGesprekBericht createNewChatGesprekBericht(String message) {
        // Builds a message for this conversation without adding it to the handler or saving it.
        // The random app id is what later links the server's copy back to this local object, and
        // the file fields start empty.
        ChatGesprekBericht returnObject = new ChatGesprekBericht();
        returnObject.setKindid(parentId);
        returnObject.setBericht(message);
        returnObject.setAppId(SchoolPraatModel.getRandomUniqeID());
        returnObject.setBestand("");
        returnObject.setBestand_extensie("");
        returnObject.setBestand_naam("");
        returnObject.setBestand_type("");

        return returnObject;
    }

    public void createChatGesprekBerichtOnServer(ChatGesprekBericht chatGesprekBericht) {
        if (chatGesprekBericht == null) {
            return;
        }

        // Stored before sending so that parseBerichten can match the server's copy by app_id.
        verstuurdChatGesprekBericht = chatGesprekBericht;

        HashMap<String, Object> data = new HashMap<>(10);
        data.put("schoolid", schoolId);
        data.put("gesprek_id", chatGesprekBericht.getKindid());
        data.put("bericht", chatGesprekBericht.getBericht());
        data.put("epoch", getHighestEpoch());
        data.put("app_id", chatGesprekBericht.getAppId());

        // With a file, the same fields plus the file metadata go along with an upload of the file
        // at getBestandApp. Without a file, only a plain action is queued. Both paths use
        // CREATE_CHAT_GESPREK_BERICHT, so the same listener branch handles the reply.
        if (chatGesprekBericht.isFileAvailable()) {
            data.put("bestand_type", chatGesprekBericht.getBestand_type());
            data.put("bestand_naam", chatGesprekBericht.getBestand_naam());
            data.put("bestand_extensie", chatGesprekBericht.getBestand_extensie());

            Upload upload = new Upload(
                    chatGesprekBericht.getBestandApp(),
                    "uploadData",
                    "CREATE_CHAT_GESPREK_BERICHT",
                    data, chatGesprekBericht.getBestandApp(),
                    chatGesprekBericht,
                    true);
            UploadHandler.uploadFile(upload);
        } else {
            CallCollector.addAction("CREATE_CHAT_GESPREK_BERICHT", data, true);
        }
    }

    public void deleteObjectFromTheServer(ChatGesprekBericht object) {
        if (object == null) {
            return;
        }
        // Only the request is sent here. The local message is marked as deleted when the reply
        // arrives.
        HashMap<String, Object> data = new HashMap<>(3);
        data.put("gesprek_id", object.getKindid());
        data.put("bericht_id", object.getVeldid());
        data.put("schoolid", schoolId);

        CallCollector.addAction("DELETE_CHAT_GESPREK_BERICHT", data, true);
    }

    /**
     * Returns null when there are no messages. Otherwise it returns the messages in their natural
     * sort order, with a HeaderItem before each change of visible date and a
     * ChatGesprekBerichtNaam before each change of sender among other users' messages. The user's
     * own messages as Deelnemer get no name and reset the sender tracking. Example: on one day,
     * senders 7, 7, self, 7 give header, name, msg, msg, msg, name, msg.
     */
    public ArrayList<BaseObject> getAllObjectsVoorWeergaven() {
        int aantalObjects = getNumberOfObject();

        if (aantalObjects > 0) {
            synchronized (syncObjectObjects) {
                String lastDatum = "";
                String lastDeelnemerType = "";
                int lastDeelnemerID = 0;


                ArrayList<BaseObject> returnList = new ArrayList<>(aantalObjects*2);
                ArrayList<BaseObject> objectsToBeAdded = new ArrayList<>(objects.values());
                Collections.sort(objectsToBeAdded);
                int accessTokenUserId = Factory.getoAuthHandler().getAccessTokenUserId();

                // Today's date, stripped of its time by formatting it as year-month-day and
                // parsing it back, in seconds. getDatumVisueel uses it to label each message's
                // date.
                int currentDateAsIntEpoch = (int) (SchoolPraatModel.getEpochDatumString(SchoolPraatModel.getYMDDatumAlleenNummersVanEpoch(System.currentTimeMillis(), "-")) / 1000);

                for (BaseObject object : objectsToBeAdded) {
                    String radioObjectDatum = ((ChatGesprekBericht) object).getDatumVisueel(currentDateAsIntEpoch);
                    if (!radioObjectDatum.equals(lastDatum)) {
                        returnList.add(new HeaderItem().setTitle(radioObjectDatum));
                        lastDatum = radioObjectDatum;
                    }
                    if (((ChatGesprekBericht) object).getVerstuurd_door_id() == accessTokenUserId && ((ChatGesprekBericht) object).getVerstuurd_door_soort().equals("Deelnemer")) {
                        // Resetting here makes the next message from someone else show its name
                        // again, even if that person also sent the message before the user's own.
                        lastDeelnemerType = "";
                        lastDeelnemerID = 0;
                    } else {
                        // A sender is identified by type plus ID, so the same ID with a different
                        // type counts as a new sender.
                        if (!lastDeelnemerType.equals(((ChatGesprekBericht) object).getVerstuurd_door_soort()) || lastDeelnemerID != ((ChatGesprekBericht) object).getVerstuurd_door_id()) { //wijst de naam van de deelnemer die het bericht verstuurd heeft
                            returnList.add(new ChatGesprekBerichtNaam().setNaam(((ChatGesprekBericht) object).getVerstuurd_door_naam()));
                            lastDeelnemerID = ((ChatGesprekBericht) object).getVerstuurd_door_id();
                            lastDeelnemerType = ((ChatGesprekBericht) object).getVerstuurd_door_soort();
                        }
                    }
                    returnList.add(object);
                }
                return returnList;
            }
        }
        return null;
    }

    public void getDataFromTheServer(boolean forceGet) {
        // The request is built inside startCall and carries the highest stored epoch, the
        // conversation ID and the school ID.
        startCall(() -> {
            HashMap<String, Object> data = new HashMap<>(3);
            data.put("epoch", getHighestEpoch());
            data.put("gesprek_id", parentId);
            data.put("schoolid", schoolId);

            CallCollector.addAction("GET_CHAT_GESPREK_BERICHTEN", data, 5, forceGet, true);

        });
    }
    @Override
    public void instanceWillBeTerminated() {
        // The pending message is dropped before the base cleanup runs, so none is kept past this
        // handler.
        verstuurdChatGesprekBericht = null;
        super.instanceWillBeTerminated();
    }

    /**
     * Merges server messages into the held objects by veldid, creating or updating each one, and
     * saves every one. Null entries are skipped, and a null or empty array does nothing.
     * verstuurdeBericht is passed on to the file copy.
     */
    public void parseBerichten(JSONArray chatGesprekBerichtenJSONA, boolean verstuurdeBericht) {
        if  ((chatGesprekBerichtenJSONA == null) || (chatGesprekBerichtenJSONA.length() <= 0)) {
            return;
        }

        int aantal = chatGesprekBerichtenJSONA.length();

        for (int t = 0; t< aantal; t++) {
            JSONObject chatGesprekBerichtJSONO = JSON.getJSONObjectFromJSONArray(chatGesprekBerichtenJSONA, t);
            if (chatGesprekBerichtJSONO == null) {
                continue;
            }
            ChatGesprekBericht berichtObject = (ChatGesprekBericht) getObjectByID(JSON.getIntFromJSONObject(chatGesprekBerichtJSONO, "veldid"));
            if (berichtObject == null) {
                berichtObject = new ChatGesprekBericht(chatGesprekBerichtJSONO);
                addObject(berichtObject, false);
            } else {
                berichtObject.updateObjectWithJSONObject(chatGesprekBerichtJSONO);
            }

            // When a pending message has a file and the returned message carries the same app_id,
            // the file is copied from the local message, so the file already present is reused.
            if (verstuurdChatGesprekBericht != null && verstuurdChatGesprekBericht.isFileAvailable()) { //het verstuurde bestand en het ontvange bestand zijn hetzelfde ( een het verstuurde bestand is reeds aanwezig)
                if (JSON.getStringFromJSONObject(chatGesprekBerichtJSONO, "app_id").equals(verstuurdChatGesprekBericht.getAppId())) {
                    berichtObject.copyFileFromChatGesprekBericht(verstuurdChatGesprekBericht, verstuurdeBericht);
                }
            }
            // Saved after the possible file copy, so the stored row includes it.
            berichtObject.saveDataToDatabase();
        }
    }

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String notification, Object object) {
                JSONObject responce = (JSONObject) object;
                // Responses without gesprek_id, or for another conversation, are ignored.
                if (JSON.hasKey(responce, "gesprek_id") && JSON.getIntFromJSONObject(responce, "gesprek_id") == parentId) {
                    if (action.equals("CREATE_CHAT_GESPREK_BERICHT")) { //maak nieuw bericht aan
                        if (isNotificationOK(notification)) {
                            parseBerichten(JSON.getJSONArrayFromData(responce, "chat_gesprek_berichten"), true);
                        }
                        // Cleared on any notification, so after a failed send a later response is
                        // no longer linked to this message.
                        verstuurdChatGesprekBericht = null; //de referentie naar het bestand wordt verwijderd.
                        handleActionDefaultWay(action, notification);

                    } else if (action.equals("DELETE_CHAT_GESPREK_BERICHT")) { //verwijder een reeds bestaand bericht
                        if (isNotificationOK(notification)) {
                            ChatGesprekBericht chatGesprekBericht = (ChatGesprekBericht) getObjectByID(JSON.getIntFromJSONObject(responce, "bericht_id"));
                            if (chatGesprekBericht != null) {
                                // Deletion is soft: the message stays held and stored, with
                                // verwijderd set to "j".
                                chatGesprekBericht.setVerwijderd("j");
                                chatGesprekBericht.saveDataToDatabase();
                            }
                        }
                        handleActionDefaultWay(action, notification);
                    } else if (action.equals("GET_CHAT_GESPREK_BERICHTEN")) { //haal de berichten op
                        if (isNotificationOK(notification)) {
                            // Fetched messages go through the base class's generic parse of the
                            // "chat_gesprek_berichten" array.
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(responce, "chat_gesprek_berichten", ChatGesprekBericht.class, false);
                        }
                        handleActionDefaultWay(action, notification);
                    }
                }
   }

            @Override
            public void noInternetConnection() {
                // Without a connection, each of the three actions this handler sends is notified.
                actionnoInternetConnection("CREATE_CHAT_GESPREK_BERICHT");
                actionnoInternetConnection("DELETE_CHAT_GESPREK_BERICHT");
                actionnoInternetConnection("GET_CHAT_GESPREK_BERICHTEN");
            }
        };
        // Called only after callCollectorListener is assigned, so the base method works with this
        // listener.
        super.setCallCollectorListener();
    }

    /**
     * Sets the pending message without sending it, so parseBerichten can still match it by app_id.
     */
    public void setVerstuurdChatGesprekBericht(ChatGesprekBericht chatGesprekBericht) {
        verstuurdChatGesprekBericht = chatGesprekBericht;
    }
}
