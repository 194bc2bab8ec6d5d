/*
 * Holds the information chapters of a single school, loaded from the database filtered on schoolID
 * and grouped by menu through each chapter's kindid. Once loaded, the constructor runs the
 * retention-limit cleanup on the chapters of each menu from the school's menu handler.
 * haalInformatieHSOp queues action 3b, and the listener acts only on responses whose schoolID
 * matches. On "ok" it adds or updates chapters, drops chapters whose ids are not listed in
 * valideids and reports success; any other response is reported as a failure.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.InformatieHS;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InformatieHSHandler extends BaseHandler
{
    private int schoolID;

    public InformatieHSHandler(int schoolID)
    {
        this.schoolID = schoolID;
        // Loading is done here through loadFromDatabase rather than through a base constructor
        // with arguments.
        loadFromDatabase(InformatieHS.class, "veldid", " WHERE schoolID = " + this.schoolID);
        ArrayList<BaseObject> informatieItems;
        for(BaseObject object : Factory.getMenuHandlerInstance(schoolID).getAllObjectsCloned())
        {
            // Every menu of this school is handled, and a menu with no chapters passes a one-item
            // list holding only the placeholder chapter.
            informatieItems = getAlleHoodstukkenVoorMenu((Menu)object);
            removeFilesThatHitTheRetentionLimit(true, informatieItems);
        }

        // The listener is built in the constructor rather than in a setCallCollectorListener
        // override.
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String response, Object data) {
                if(action.equals("3b"))
                {
                    JSONObject jsonObjectTemp = (JSONObject) data;
                    // This response carries the school under the key schoolID, where the other
                    // handlers read kindid.
                    int schoolIDjson = JSON.getIntFromJSONObject(jsonObjectTemp, "schoolID");
                    if(schoolIDjson == InformatieHSHandler.this.schoolID)
                    {
                        if(response.equals("ok"))
                        {
                            JSONArray jsonArray = JSON.getJSONArrayFromData(jsonObjectTemp, "hs");
                            JSONObject informatieHSJson;
                            InformatieHS informatieHSLocal;
                            int aantalItems = jsonArray.length();

                            for (int i = 0; i <aantalItems ; ++i) {
                                informatieHSJson = JSON.getJSONObjectFromJSONArray(jsonArray, i);
                                informatieHSLocal = (InformatieHS) getObjectByID(JSON.getIntFromJSONObject(informatieHSJson,"veldid"));
                                if( informatieHSLocal == null)
                                {
                                    informatieHSLocal = new InformatieHS(informatieHSJson);
                                    // New chapters get this handler's school id so that later
                                    // loads filtered on schoolID find them.
                                    informatieHSLocal.setSchoolID(InformatieHSHandler.this.schoolID);
                                    addObject(informatieHSLocal);
                                }
                                else
                                {
                                    // Existing chapters are updated in place, and no
                                    // saveDataToDatabase call follows here.
                                    informatieHSLocal.updateObjectWithJSONObject(informatieHSJson);
                                }
                            }
                            // After the merge, any local chapter whose id is missing from
                            // valideids is removed.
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
                actionnoInternetConnection("3b");
            }
        };
    }

    public int getSchoolID()
    {
        return schoolID;
    }

    /*
    Actie 3b: haalt de informatie hoofdstukken op
     */
    public void haalInformatieHSOp()
    {
        // The listener is registered again on every call, and the epoch from getHighestEpoch() is
        // sent along with the school id.
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("epochHS", getHighestEpoch());
        parameters.put("schoolid", schoolID);
        CallCollector.addAction("3b", parameters, 3);
    }

    /**
     * Returns the chapters whose kindid equals the menu's veldid, sorted; for example, with menu
     * veldid 7 and chapters at kindid 7, 7 and 9, only the first two come back.
     */
    public ArrayList<BaseObject> getAlleHoodstukkenVoorMenu(Menu menu)
    {
        ArrayList<BaseObject> informatieUpdateItems = new ArrayList<>();
        if(menu != null)
        {
            for (BaseObject object : objects.values())
            {
                if( object.getKindid() == menu.getVeldid())
                {
                    informatieUpdateItems.add(object);
                }
            }
        }

        // With no match, or with a null menu, the result is a single new placeholder chapter that
        // is not added to the handler.
        if(informatieUpdateItems.size() == 0)
        {
            InformatieHS informatieHS = new InformatieHS();
            informatieHS.setTitel("Geen informatie aanwezig");
            informatieHS.setAfbeeldingApp("");
            informatieHS.setAfbeeldingOnline("");
            informatieHS.setInleiding("Geen informatie aanwezig");
            informatieUpdateItems.add(informatieHS);
        }

        Collections.sort(informatieUpdateItems);

        return informatieUpdateItems;
    }
}
