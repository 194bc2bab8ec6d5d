/*
 * Holds the key/value records (sleutel and waarde) of one account, identified by parentId, and
 * answers lookups by key or by key and value. parseValues merges a server array by veldid and then
 * prunes ids missing from the valid-id list. The two setters queue update actions whose responses
 * this handler accepts only when their kindid equals parentId. All lookups scan every object under
 * syncObjectObjects.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccountsValues;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScholenAccountsValuesHandler extends BaseHandler {

    public ScholenAccountsValuesHandler(int parentId) {
        super(ScholenAccountsValues.class, "veldid");
        // parentId is the account's veldid; the listener compares it with each response's kindid.
        this.parentId = parentId;
    }

    public ScholenAccountsValues getobjectByKey(String key) {
        synchronized (syncObjectObjects){
            for (BaseObject object : objects.values()){
                // The first value with this key is returned, so with duplicate keys the result
                // follows the iteration order of objects.
                if(((ScholenAccountsValues)object).getSleutel().equals(key)){
                    return (ScholenAccountsValues)object;
                }
            }
        }
        return null;
    }

    public void parseValues(JSONArray scholenaccountsvaluesarray, JSONArray valideIDs) {
        // A null or empty array returns before pruning, so an empty list from the server leaves
        // every stored value in place.
        if(scholenaccountsvaluesarray == null) return;
        if(scholenaccountsvaluesarray.length() <= 0) return;
        int length = scholenaccountsvaluesarray.length();
        for (int i = 0; i < length ; i++){
            JSONObject jsonObjectFromScholenAccountsvalues = JSON.getJSONObjectFromJSONArray(scholenaccountsvaluesarray ,i);
            // Entries that cannot be read as an object are skipped rather than stopping the merge.
            if(jsonObjectFromScholenAccountsvalues == null){
                continue;
            }
            int id = JSON.getIntFromJSONObject(jsonObjectFromScholenAccountsvalues,"veldid");
            ScholenAccountsValues scholenAccountsValues = (ScholenAccountsValues)getObjectByID(id);
            if(scholenAccountsValues == null){
                scholenAccountsValues = new ScholenAccountsValues(jsonObjectFromScholenAccountsvalues);
                addObject(scholenAccountsValues);
            } else {
                scholenAccountsValues.updateObjectWithJSONObject(jsonObjectFromScholenAccountsvalues);
                scholenAccountsValues.saveDataToDatabase();
            }
        }
        // Pruning runs once, after all entries are merged, so values just added are already
        // present when the valid-id list is checked.
        removeObjectsWhereIDsNotInProvidedArray(valideIDs);
    }

    public void setRolOpDeServer(String rol) {
        HashMap<String, Object> vals = new HashMap<>(1);
        vals.put("rol", rol);
        CallCollector.addAction("UPDATE_ACCOUNT_VOOR_CHAT", vals);
    }

    public void setTelefoonOpDeServer(String moederTelefoon) {
        HashMap<String, Object> vals = new HashMap<>(1);
        vals.put("telefoon", moederTelefoon);
        CallCollector.addAction("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE", vals);
    }

    /**
     * True for any value with this key, whatever its waarde.
     */
    public boolean hasKey(String key) {
        synchronized (syncObjectObjects){
            for (BaseObject object : objects.values()){
                if(((ScholenAccountsValues)object).getSleutel().equals(key)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both key and value must match exactly as strings, e.g. waarde "12" matches "12" but not
     * "012"; null keys or values never match.
     */
    public boolean hasKeyValue(String key, String value) {
        synchronized (syncObjectObjects){
            for (BaseObject object : objects.values()){
                if(((ScholenAccountsValues)object).getSleutel() != null && ((ScholenAccountsValues)object).getSleutel().equals(key)){
                    if(((ScholenAccountsValues)object).getWaarde() != null && ((ScholenAccountsValues)object).getWaarde().equals(value)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null both when no value has the key and when the stored waarde is null.
     */
    public String getValueForKey(String KEY_SCHOLEN_ONLY_ALLOW_REGISTERED_PARENTS) {
        ScholenAccountsValues values = getobjectByKey(KEY_SCHOLEN_ONLY_ALLOW_REGISTERED_PARENTS);
        if(values != null) return values.getWaarde();
        return null;
    }

    @Override
    protected void setCallCollectorListener(){
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String status, Object data) {
                JSONObject jsonObject = (JSONObject) data;
                // Several instances can share these action names, so responses without kindid or
                // for another account are ignored.
                if (JSON.hasKey(jsonObject, "kindid") && JSON.getIntFromJSONObject(jsonObject, "kindid") == parentId) {
                    if (action.equals("UPDATE_ACCOUNT_VOOR_CHAT") |
                            action.equals("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE")) {
                        if (isNotificationOK(status)) {
                            parseJSONResponceForDatabaseAndObjectMetJSONObjectInActionData(jsonObject,"account_value",ScholenAccountsValues.class);
                        }
                    // For the two update actions, the default handling runs whatever the status,
                    // so failures are reported too.
                    handleActionDefaultWay(action, status);
                    }
                }
            }
            @Override
            public void noInternetConnection() {
                actionnoInternetConnection("UPDATE_ACCOUNT_VOOR_CHAT");
                actionnoInternetConnection("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE");
            }
        };
        super.setCallCollectorListener();
    }
}
