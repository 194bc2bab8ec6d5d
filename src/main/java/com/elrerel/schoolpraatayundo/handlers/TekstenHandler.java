/*
 * Keeps the app's texts, loaded from the database and refreshed from the server by action "10".
 * haalTekstenOp registers the listener and queues the request. The response adds new texts,
 * updates known ones in place and drops those whose ids are not listed in "valideids". No school
 * filter is applied, either on loading or on the response.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Beheer van de teksten
 *
 */
public class TekstenHandler extends BaseHandler{
    public TekstenHandler() {
        super();
        // Loads every row of the Teksten table, keyed by veldid.
        loadFromDatabase(Teksten.class,"veldid");

        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String result, Object data) {
                if (action.equals("10")){
                    if (result.equals("ok")){
                        JSONObject jo=(JSONObject) data;
                        JSONArray ja = JSON.getJSONArrayFromData(jo,"teksten");
                        int aantal=ja.length();
                        for (int i = 0; i < aantal; i++) {
                            JSONObject joTeksten=JSON.getJSONObjectFromJSONArray(ja,i);
                            // Looks up each entry by veldid, so a known text is updated rather
                            // than duplicated.
                            Teksten teksten = (Teksten) getObjectByID(JSON.getIntFromJSONObject(joTeksten,"veldid"));

                            if (teksten == null) {
                                teksten = new Teksten(joTeksten);
                                addObject(teksten);
                            }else{
                                teksten.updateObjectWithJSONObject(joTeksten);
                            }
                        }

                        // Removes held texts whose ids the server no longer lists.
                        removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jo, "valideids"));

                        actionCompletedSuccesfully(action,result);
                    }else{
                        actionCompletedFailure(action,result);
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                actionnoInternetConnection("10");

            }
        };
    }

    /**
     * Haalt nieuwe gegevens op over teksten
     */
    public void haalTekstenOp(){
        CallCollector.addCallCollectorListener(callCollectorListener);
        // Registers the listener before queuing, then sends only the highest epoch of the held
        // texts.
        HashMap<String,Object> map = new HashMap<>();
        map.put("epochTeksten",getHighestEpoch());
        CallCollector.addAction("10",map, 3.0F);

    }
}
