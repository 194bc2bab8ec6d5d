/*
 * Keeps the push groups of one school in memory and refreshes them from the server through action
 * "9". At construction it loads rows whose kindid equals the school id and builds a listener, but
 * the listener is only registered when haalPushGroepenOp queues the request. On an "ok" response
 * for this school, each entry is merged by veldid and objects whose ids are missing from
 * "valideids" are dropped. The two query methods read the shared objects map under
 * syncObjectObjects to pick groups the account has joined or one group per level.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.GroepNiveau;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushGroepenHandler extends BaseHandler {


    private int schoolID;

    public PushGroepenHandler(int schoolID) {
        this.schoolID = schoolID;
        // Only stored rows for this school are loaded, keyed on veldid; the school id is an int,
        // so the concatenated clause holds just a number.
        loadFromDatabase(PushGroepen.class, "veldid", " WHERE kindid = " + this.schoolID);
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String status, Object data) {
                // The listener may get responses meant for other actions or other schools, so it
                // checks both the action and kindid before touching this handler's objects.
                if (action.equals("9")) {
                    JSONObject jsonObject = (JSONObject) data;
                    if (JSON.getIntFromJSONObject(jsonObject, "kindid") == PushGroepenHandler.this.schoolID) {
                        if (status.equals("ok")) {
                            JSONArray pushgroepenarray = JSON.getJSONArrayFromData(jsonObject, "pushgroepen");
                            int length = pushgroepenarray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObjectfromPushGroepen = JSON.getJSONObjectFromJSONArray(pushgroepenarray, i);
                                int key = JSON.getIntFromJSONObject(jsonObjectfromPushGroepen, "veldid");
                                // Merge by veldid: an unknown id becomes a new object, while a
                                // known id is updated in place, so references other code holds
                                // stay valid.
                                PushGroepen pushGroepe = (PushGroepen) getObjectByID(key);
                                if (pushGroepe == null) {
                                    pushGroepe = new PushGroepen(jsonObjectfromPushGroepen);
                                    addObject(pushGroepe);
                                } else {
                                    pushGroepe.updateObjectWithJSONObject(jsonObjectfromPushGroepen);
                                }
                            }
                            // Pruning runs only after a successful merge; a failed response leaves
                            // the current groups untouched.
                            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jsonObject, "valideids"));
                            actionCompletedSuccesfully(action, status);
                        } else {
                            actionCompletedFailure(action, status);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                actionnoInternetConnection("9");
            }
        };
    }

    public ArrayList<BaseObject> getGekozenGroepen(ScholenAccountsValuesHandler scholenAccountsValuesHandler) {
        ArrayList<BaseObject> geselecteerdenachtschoolgroepen = new ArrayList<>(20);
        // Without a values handler, or with no values in it, no group can be chosen, so an empty
        // list is returned early.
        if(scholenAccountsValuesHandler == null || scholenAccountsValuesHandler.getNumberOfObject() == 0) return geselecteerdenachtschoolgroepen;

        synchronized (syncObjectObjects){
            for (BaseObject object : objects.values()){
                // A group counts as chosen when some account value has key "chat_groep_aanmelding"
                // and a value equal to the group's veldid as text, e.g. group 12 matches
                // ("chat_groep_aanmelding", "12").
                if(scholenAccountsValuesHandler.hasKeyValue("chat_groep_aanmelding",String.valueOf(object.getVeldid()))){
                    geselecteerdenachtschoolgroepen.add(object);
                }
            }
        }
        Collections.sort(geselecteerdenachtschoolgroepen);
        return geselecteerdenachtschoolgroepen;
    }

    public List<BaseObject> getNietGekozenNiveauGroepen(int huidigNiveau, int zoekOpNiveauID, ScholenAccountsValuesHandler scholenAccountsValuesHandler){
        return getNietGekozenNiveauGroepen(huidigNiveau, zoekOpNiveauID, scholenAccountsValuesHandler, false);
    }

    /**
     * huidigNiveau picks the level to read from each group, and zoekOpNiveauID filters on the
     * level just above it; the values handler is only checked for null.
     */
    public List<BaseObject> getNietGekozenNiveauGroepen(int huidigNiveau, int zoekOpNiveauID, ScholenAccountsValuesHandler scholenAccountsValuesHandler, boolean getALLObjects){
        ArrayList<BaseObject> notChosenNiveauGroepen = new ArrayList<>(20);
        if(scholenAccountsValuesHandler == null) {
            return notChosenNiveauGroepen;
        }

        synchronized (syncObjectObjects){
            //goal is to skip double ones.
            ArrayList<Integer> allreadyused = new ArrayList<>(20);

            for (BaseObject object : objects.values()){
                int niveauID = ((PushGroepen)object).getNiveauId(huidigNiveau);
                //check if element is in the top layer.
                if(niveauID == 0 && !getALLObjects ) continue;

                // Example: huidigNiveau 2 with zoekOpNiveauID 5 keeps only groups whose level-1 id
                // is 5; 0 disables this filter.
                if(zoekOpNiveauID != 0 && ((PushGroepen)object).getNiveauId(huidigNiveau -1) != zoekOpNiveauID ){
                    continue;
                }
                if(!getALLObjects) {
                    //check if is allready added.
                    String naamNiveau = ((PushGroepen) object).getNaamNiveau(huidigNiveau);
                    if (naamNiveau == null || naamNiveau.isEmpty()) continue;
                    // The first group seen for each level id represents it, so which group is
                    // returned follows the iteration order of objects.
                    if (allreadyused.contains(niveauID)) continue;
                    allreadyused.add(niveauID);
                }
                //niveau is okay let's do the rest.
                notChosenNiveauGroepen.add(object);
            }
        }

        //sort by level need to sort by the groepniveau, simpel sort by name is not enough.
        if(getALLObjects){
            Collections.sort(notChosenNiveauGroepen);
        } else {
            // Groups without a GroepNiveau sort before groups that have one; the rest follow
            // GroepNiveau's own ordering.
            Collections.sort(notChosenNiveauGroepen, (o1, o2) -> {
                GroepNiveau groepniveau1 = ((PushGroepen) o1).getGroepNiveau(huidigNiveau);
                GroepNiveau groepniveau2 = ((PushGroepen) o2).getGroepNiveau(huidigNiveau);
                if(groepniveau1 == null && groepniveau2 == null){
                    return 0;
                } else if (groepniveau1 != null && groepniveau2 == null){
                    return 1;
                } else if (groepniveau1 == null){
                    return -1;
                } else {
                    return groepniveau1.compareTo(groepniveau2);
                }
            });
        }
        return notChosenNiveauGroepen;
    }

    public int getSchoolID() {
        return schoolID;
    }

    public void haalPushGroepenOp() {
        // Registering here is what lets the constructor's listener receive the "9" response.
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String,Object> vals= new HashMap<>();
        // The request carries getHighestEpoch under "epochPushGroepen" together with the school
        // id.
        vals.put("epochPushGroepen",getHighestEpoch());
        vals.put("schoolid", schoolID);
        CallCollector.addAction("9", vals, 3.0F);

    }

}
