/*
 * Holds the group levels of a single school. It loads them from the database filtered on kindid
 * and fetches newer ones through GET_GROEPEN_NIVEAUS. The listener accepts a response only when
 * the kindid it returns matches this handler's school, and then merges the returned
 * groepen_niveaus array.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.GroepNiveau;

import java.util.HashMap;

import org.json.JSONObject;

public class GroepNiveauHandler extends BaseHandler
{
    private int schoolID;

    public GroepNiveauHandler(int schoolID)
    {
        super(GroepNiveau.class, "veldid", " WHERE kindid = " + schoolID);
        this.schoolID = schoolID;
    }

    public void haalGroepNiveausOp(boolean executeInBackground)
    {
        // The listener is registered again on every call before the action is queued.
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("epochGroepenNiveaus", getHighestEpoch());
        parameters.put("schoolid", schoolID);
        CallCollector.addAction("GET_GROEPEN_NIVEAUS", parameters, 3, executeInBackground);
    }

    @Override
    protected void setCallCollectorListener()
    {
        callCollectorListener = new CallCollectorListener()
        {
            @Override
            public void onActionResponse(String action, String response, Object data)
            {
                if(action.equals("GET_GROEPEN_NIVEAUS"))
                {
                    JSONObject jsonData = (JSONObject) data;
                    // Responses for another school are ignored completely, including the default
                    // handling, so each instance only reacts to its own school.
                    if (JSON.getIntFromJSONObject(jsonData,"kindid") == schoolID)
                    {
                        if(isNotificationOK(response))
                        {
                            parseJSONResponceForDatabaseAndObjectMetJSONArrayInActionData(jsonData, "groepen_niveaus", GroepNiveau.class);
                        }

                        handleActionDefaultWay(action, response);
                    }
                }
            }

            @Override
            public void noInternetConnection()
            {
                actionnoInternetConnection("GET_GROEPEN_NIVEAUS");
            }
        };
        super.setCallCollectorListener();
    }
}
