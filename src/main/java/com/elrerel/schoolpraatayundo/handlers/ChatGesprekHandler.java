/*
 * Keeps the current school's chat conversations in step with the server. Outgoing requests are
 * built as parameter maps and queued as named actions through CallCollector; a new conversation
 * with an attachment goes through UploadHandler instead. The anonymous listener routes each
 * response by action name and adds, updates, saves or removes local conversations before handing
 * the response to the default handling. The school id set through setSchoolId decides which stored
 * conversations are listed and counted, and is sent when creating and fetching. The message sent
 * with a new conversation is held from createChatGesprekOnServer until the CREATE_CHAT_GESPREK
 * response, where parseGesprekken hands it to each conversation's message handler.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprekBericht;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGesprekHandler extends BaseHandler
{
    /**
     * Stays 0 until setSchoolId is called, so filtering and counting before then only match
     * conversations whose kindid is 0.
     */
    private int schoolId;
    private ChatGesprekBericht verstuurdChatGesprekBericht; //Hier wordt tijdelijk het verzonden bericht in opgeslagen, zodat het later aan het nieuw verstuurde parsed wordt

    public ChatGesprekHandler()
    {
        super(ChatGesprek.class, "veldid");
        // Runs the retention-limit file cleanup over all objects from getAllObjectsSorted once the
        // base constructor has run, passing false as its first argument.
        removeFilesThatHitTheRetentionLimit(false, getAllObjectsSorted());
    }

    public void checkOfAccountVolledigGevuldIsVoorChat()
    {
        // The response gets no handling of its own; the listener passes it straight to
        // handleActionDefaultWay.
        CallCollector.addAction("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT", null, 5, true);
    }

    /**
     * Returns a blank conversation with an empty subject, an empty type and group 0; it is not
     * added to this handler and is not saved.
     */
    public ChatGesprek createNewChatGesprek()
    {
        ChatGesprek chatGesprek = new ChatGesprek();
        chatGesprek.setOnderwerp("");
        chatGesprek.setSoort("");
        chatGesprek.setGroep_id(0);

        return chatGesprek;
    }

    public void createChatGesprekOnServer(ChatGesprek chatGesprek, ChatGesprekBericht chatGesprekBericht)
    {
        // Both arguments must be non-null, otherwise nothing is sent and the pending message is
        // left unchanged.
        if(chatGesprek != null && chatGesprekBericht != null)
        {
            // Stored before the request is queued so the CREATE_CHAT_GESPREK response can pass it
            // on to the conversation's message handler.
            verstuurdChatGesprekBericht = chatGesprekBericht;
            HashMap<String, Object> parameters = new HashMap<>(10);
            parameters.put("schoolid",schoolId);
            parameters.put("onderwerp", chatGesprek.getOnderwerp());
            parameters.put("groepid", chatGesprek.getGroep_id());
            parameters.put("bericht", chatGesprekBericht.getBericht());
            parameters.put("app_id", chatGesprekBericht.getAppId());
            // With a file, the file type, name and extension are added and the request goes out as
            // an upload under the same CREATE_CHAT_GESPREK action name; without one it is queued
            // as a plain action.
            if(chatGesprekBericht.isFileAvailable())
            {
                parameters.put("bestand_type", chatGesprekBericht.getBestand_type());
                parameters.put("bestand_naam", chatGesprekBericht.getBestand_naam());
                parameters.put("bestand_extensie", chatGesprekBericht.getBestand_extensie());
                Upload upload = new Upload(chatGesprekBericht.getBestandApp(), "uploadData", "CREATE_CHAT_GESPREK", parameters, chatGesprekBericht.getBestandApp(), chatGesprekBericht, true);
                UploadHandler.uploadFile(upload);

            }
            else
            {
                CallCollector.addAction("CREATE_CHAT_GESPREK", parameters, true);
            }
        }
    }

    public void updateChatGesprekOnServer(int chatGesprekId, String afsluiten)
    {
        // Same update without a subject, so the onderwerp key is left out of the request.
        updateChatGesprekOnServer(chatGesprekId, afsluiten, null);
    }
    
    public void updateChatGesprekOnServer(int chatGesprekId, String afsluiten, String onderwerp)
    {
        HashMap<String, Object> parameters = new HashMap<>(3);
        parameters.put("gesprek_id", chatGesprekId);
        parameters.put("afsluiten", afsluiten);
        if (onderwerp != null)
        {
            //Onderwerp wordt alleen meegestuurd als het is opgegeven
            parameters.put("onderwerp", onderwerp);
        }

        CallCollector.addAction("UPDATE_CHAT_GESPREK", parameters, true);
    }

    public void deleteObjectFromTheServer(ChatGesprek chatGesprek)
    {
        if(chatGesprek != null)
        {
            HashMap<String, Object> parameters = new HashMap<>(2);
            parameters.put("gesprek_id", chatGesprek.getVeldid());
            // The school id comes from the conversation's own kindid, not from the schoolId field.
            parameters.put("schoolid", chatGesprek.getKindid());
            CallCollector.addAction("DELETE_CHAT_GESPREK", parameters, true);
        }
    }

    public void getDataFromTheServer(boolean showProgressIndicator)
    {
        startCall(() -> {
            HashMap<String, Object> parameters = new HashMap<>(2);
            // The epoch comes from getHighestEpoch(), and the response is merged in the
            // GET_CHAT_GESPREKKEN branch of the listener.
            parameters.put("epochChatGesprekken",getHighestEpoch());
            parameters.put("schoolid",schoolId);
            CallCollector.addAction("GET_CHAT_GESPREKKEN",parameters,5, showProgressIndicator, true);
        });
    }

    public void setChatGesprekBerichtAlsHoogsteGezienOpDeServer(ChatGesprek chatGesprek)
    {
        if(chatGesprek != null)
        {
            HashMap<String, Object> parameters = new HashMap<>(3);
            parameters.put("gesprek_id", chatGesprek.getVeldid());
            // Sends the conversation's current local value; after an OK response the listener
            // overwrites that value with the one the server returns and saves it.
            parameters.put("hoogste_doorloopnummer_gezien", chatGesprek.getHoogste_doorloopnummer_gezien());
            parameters.put("schoolid", chatGesprek.getKindid());
            CallCollector.addAction("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN", parameters, true);
        }
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public void verlaatGesprek(ChatGesprek chatGesprek)
    {
        if(chatGesprek != null)
        {
            HashMap<String, Object> parameters = new HashMap<>(2);
            // After an OK response the listener removes the conversation locally by the returned
            // gesprek_id.
            parameters.put("schoolid", chatGesprek.getKindid());
            parameters.put("gesprek_id", chatGesprek.getVeldid());
            CallCollector.addAction("ACTION_VERLAAT_CHAT_GESPREK", parameters, true);
        }
    }

    @Override
    public List<BaseObject> getAllObjectsSortedCloned()
    {
        // Returns null while the object map does not exist yet; otherwise it returns a new sorted
        // list, which is empty when no conversation belongs to the school.
        if(objects != null)
        {
            // The lock stops the map from changing while it is being iterated.
            synchronized (syncObjectObjects)
            {
                List<BaseObject> objects = new ArrayList<>();
                //Alleen de gesprekken van deze school
                for (BaseObject object : this.objects.values())
                {
                    if(object.getKindid() == schoolId)
                    {
                        // The list holds the stored objects themselves, so callers changing an
                        // entry change the handler's copy.
                        objects.add(object);
                    }
                }
                Collections.sort(objects);
                return objects;
            }
        }

        return null;
    }

    @Override
    protected void setCallCollectorListener()
    {
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String response, Object data)
            {
                // In every branch, local changes are made only when isNotificationOK accepts the
                // response, while handleActionDefaultWay runs in every case.
                if(action.equals("CREATE_CHAT_GESPREK"))
                {
                    //Chatgesprekken received?
                    if(isNotificationOK(response))
                    {
                        parseGesprekken(JSON.getJSONArrayFromData((JSONObject)data, "chat_gesprekken"));
                    }

                    // Cleared whether the call succeeded or not, so a later parse never attaches
                    // an old sent message.
                    verstuurdChatGesprekBericht = null;
                    handleActionDefaultWay(action, response);
                }
                else if(action.equals("DELETE_CHAT_GESPREK"))
                {
                    //ok?
                    if(isNotificationOK(response))
                    {
                        removeObjectByID(JSON.getIntFromJSONObject((JSONObject)data, "gesprek_id"));
                    }

                    handleActionDefaultWay(action, response);
                }
                else if(action.equals("UPDATE_CHAT_GESPREK")) //Updaten chatgesprek
                {
                    if(isNotificationOK(response))
                    {
                        // A gesprek_id with no local conversation is skipped and nothing is
                        // updated or saved.
                        BaseObject chatGesprek = getObjectByID(JSON.getIntFromJSONObject((JSONObject) data, "gesprek_id"));
                        if(chatGesprek != null)
                        {
                            chatGesprek.updateObjectWithJSONObject(JSON.getJSONObjectFromData((JSONObject) data,"chat_gesprek"));
                            chatGesprek.saveDataToDatabase();
                        }
                    }
                    handleActionDefaultWay(action, response);
                }
                else if(action.equals("GET_CHAT_GESPREKKEN"))
                {
                    if(isNotificationOK(response))
                    {
                        parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData((JSONObject) data, "chat_gesprekken", ChatGesprek.class);
                    }

                    handleActionDefaultWay(action, response);
                }
                else if(action.equals("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN"))
                {
                    //ok?
                    if(isNotificationOK(response))
                    {
                        ChatGesprek chatGesprek = (ChatGesprek) getObjectByID(JSON.getIntFromJSONObject((JSONObject)data, "gesprek_id"));

                        if (chatGesprek != null)
                        {
                            chatGesprek.setHoogste_doorloopnummer_gezien(JSON.getIntFromJSONObject((JSONObject)data, "hoogste_doorloopnummer_gezien"));
                            chatGesprek.saveDataToDatabase();
                        }
                    }
                    handleActionDefaultWay(action, response);
                }
                else if(action.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT"))
                {
                    handleActionDefaultWay(action, response);

                }
                else if(action.equals("ACTION_VERLAAT_CHAT_GESPREK"))
                {
                    //ok?
                    if(isNotificationOK(response))
                    {
                        removeObjectByID(JSON.getIntFromJSONObject((JSONObject)data, "gesprek_id"));
                    }

                    handleActionDefaultWay(action, response);
                }
            }

            @Override
            public void noInternetConnection()
            {
                // Only these five action names are forwarded to actionnoInternetConnection.
                actionnoInternetConnection("CREATE_CHAT_GESPREK");
                actionnoInternetConnection("DELETE_CHAT_GESPREK");
                actionnoInternetConnection("UPDATE_CHAT_GESPREK");
                actionnoInternetConnection("GET_CHAT_GESPREKKEN");
                actionnoInternetConnection("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_CHAT");
            }
        };
        super.setCallCollectorListener();
    }

    @Override
    public void instanceWillBeTerminated()
    {
        // Drops the pending sent message before the base handler shuts down.
        verstuurdChatGesprekBericht = null;
        super.instanceWillBeTerminated();
    }

    private void parseGesprekken(JSONArray objecten)
    {
        // A null or empty array changes nothing.
        if(objecten != null && objecten.length() > 0)
        {
            ChatGesprekBerichtHandler chatGesprekBerichtHandler;
            ChatGesprek chatGesprek;
            JSONObject jsonObject;
            int aantalObjecten = objecten.length();

            for (int i = 0; i < aantalObjecten; ++i)
            {
                jsonObject = JSON.getJSONObjectFromJSONArray(objecten, i);
                // Entries that cannot be read as objects are skipped.
                if(jsonObject != null)
                {
                    // Matches on veldid: an unknown id is created and added through addObject,
                    // while a known one is updated from the JSON and saved explicitly.
                    chatGesprek = (ChatGesprek) getObjectByID(JSON.getIntFromJSONObject(jsonObject, "veldid"));
                    if(chatGesprek == null)
                    {
                        chatGesprek = new ChatGesprek(jsonObject);
                        addObject(chatGesprek);
                    }
                    else
                    {
                        chatGesprek.updateObjectWithJSONObject(jsonObject);
                        chatGesprek.saveDataToDatabase();
                    }

                    // The message handler is looked up per conversation by its veldid and kindid,
                    // so the embedded messages go to the handler for that conversation.
                    chatGesprekBerichtHandler = Factory.getChatGesprekBerichtHandler(chatGesprek.getVeldid(), chatGesprek.getKindid());
                    chatGesprekBerichtHandler.setVerstuurdChatGesprekBericht(verstuurdChatGesprekBericht);
                    chatGesprekBerichtHandler.parseBerichten(JSON.getJSONArrayFromData(jsonObject, "chat_gesprek_berichten"), false);
                    // Reset right after parsing so the sent message is applied only inside this
                    // parse and is not left on the message handler.
                    chatGesprekBerichtHandler.setVerstuurdChatGesprekBericht(null);
                }
            }
        }
    }

    /**
     * Adds up the unread counts of this school's conversations under the object lock; for example,
     * unread counts of 3 and 2 at this school plus 4 at another school give 5.
     */
    public int getNumberOfOngelezenBerichten()
    {
        synchronized (syncObjectObjects)
        {
            int count = 0;

            for (BaseObject baseObject : objects.values())
            {
                if(baseObject.getKindid() == schoolId) //Alleen gesprekken van deze school
                {
                    count += ((ChatGesprek)baseObject).getNumberOfOngelezenBerichten();
                }
            }

            return count;
        }
    }
}
