/*
 * Keeps the school account records and handles the server responses for account info, login, the
 * two completeness checks, chat group sign-up or sign-off, and the login token action "777".
 * Account payloads go through parseAccount, which merges the account by veldid and then passes its
 * value array and "valideids" to that account's ScholenAccountsValuesHandler from Factory. Sign-up
 * responses change the values handler of the access-token user, which is where PushGroepenHandler
 * looks for chosen groups.
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccounts;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccountsValues;

import java.util.HashMap;

import org.json.JSONObject;

public class ScholenAccountsHandler extends BaseHandler{


    public ScholenAccountsHandler() {
        super(ScholenAccounts.class,"veldid");
    }

    @Override
    protected void setCallCollectorListener() {
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String status, Object data) {
                // GEBRUIKER_GET_INFO and OAUTH_LOGIN differ only in the key that holds the
                // account: "scholen_account" versus "userobject".
                if (action.equals("GEBRUIKER_GET_INFO")) {
                    if (isNotificationOK(status)) {
                        parseAccount(JSON.getJSONObjectFromData((JSONObject) data, "scholen_account"));
                    }
                    // The default handling runs whatever the status, so callers also learn about
                    // failures.
                    handleActionDefaultWay(action, status);
                } else if (action.equals("OAUTH_LOGIN")){
                    if (isNotificationOK(status)) {
                        parseAccount(JSON.getJSONObjectFromData((JSONObject) data, "userobject"));
                    }
                    handleActionDefaultWay(action, status);
                } else if (action.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE")) {
                    handleActionDefaultWay(action, status);
                } else if (action.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN")) {
                    handleActionDefaultWay(action, status);
                } else if (action.equals("CREATE_CHAT_GESPREK_DEELNAMEN")) {
                    if (isNotificationOK(status)) {
                        JSONObject jsonObjectBack = (JSONObject) data;
                        String soort = JSON.getStringFromJSONObject(jsonObjectBack, "soort");
                        // "inschrijven" stores the returned "account_value"; any other soort
                        // removes the value whose veldid the server sends back.
                        if(soort.equals("inschrijven")){
                            Factory.getScholenAccountsValuesHandler(Factory.getoAuthHandler().getAccessTokenUserId()).
                                    parseJSONResponceForDatabaseAndObjectMetJSONObjectInActionData(jsonObjectBack,"account_value",ScholenAccountsValues.class);
                        } else {
                            Factory.getScholenAccountsValuesHandler(Factory.getoAuthHandler().getAccessTokenUserId()).removeObjectByID(
                                    JSON.getIntFromJSONObject(jsonObjectBack,"veldid"));
                        }
                    }
                    // Unlike the other actions, the response data is passed on to the default
                    // handling.
                    handleActionDefaultWay(action, status, data);
                } else if (action.equals("777")){
                    if (isNotificationOK(status)){
                        // On success the "token" string from the response is handed on as the
                        // result.
                        actionCompletedSuccesfully(action,status, JSON.getStringFromJSONObject((JSONObject)data,"token"));
                    } else {
                        actionCompletedFailure(action,status);
                    }
                }
            }
            @Override
            public void noInternetConnection() {
                // Every action this class sends gets a no-connection report, including
                // UPDATE_ACCOUNT_VOOR_CHAT, whose response is handled by
                // ScholenAccountsValuesHandler's listener.
                actionnoInternetConnection("GEBRUIKER_GET_INFO");
                actionnoInternetConnection("OAUTH_LOGIN");
                actionnoInternetConnection("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE");
                actionnoInternetConnection("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN");
                actionnoInternetConnection("UPDATE_ACCOUNT_VOOR_CHAT");
                actionnoInternetConnection("CREATE_CHAT_GESPREK_DEELNAMEN");
                actionnoInternetConnection("777");
            }
        };
        // The field is assigned before the base method runs.
        super.setCallCollectorListener();
    }

    public void startAccountCheckOverblijfModule(){
        CallCollector.addAction("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE", null, 5f, true);
    }

    public void startAccountCheckFormulierenModule(){
        CallCollector.addAction("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN", null, 5f, true);
    }

    public void getDataFromTheServer(final boolean blockUI){
        // The request carries only the epoch data, and blockUI is passed straight through to the
        // queued action.
        startCall(() -> CallCollector.addAction("GEBRUIKER_GET_INFO", getActionDataWithOnlyEpoch(), 5f, blockUI,true));
    }

    public void getScholenAccountLoginToken(){
        CallCollector.addAction("777", true);
    }

    public void startLogin(final String Email, final String wachtwoord) {
        Factory.getoAuthHandler().startLogin(Email,wachtwoord);
    }

    /**
     * A null object (key missing from the response) is ignored, leaving the stored account and its
     * values as they were.
     */
    private void parseAccount(JSONObject responceJSONObject){
        if(responceJSONObject != null){
            ScholenAccounts account = (ScholenAccounts) getObjectByID(JSON.getIntFromJSONObject(responceJSONObject,"veldid"));
            if(account == null){
                account = new ScholenAccounts(responceJSONObject);
                addObject(account);
            } else {
                // An existing account is saved explicitly after the update; a new one goes through
                // addObject instead.
                account.updateObjectWithJSONObject(responceJSONObject);
                account.saveDataToDatabase();
            }

            // nu nog values maken voor account
            ScholenAccountsValuesHandler valuesHandler = Factory.getScholenAccountsValuesHandler(account.getVeldid());
            // The values handler comes from the account's own veldid, and "valideids" lets it drop
            // values the server no longer lists.
            valuesHandler.parseValues(JSON.getJSONArrayFromData(responceJSONObject, "account_values"),
                    JSON.getJSONArrayFromData(responceJSONObject, "valideids"));
        }
    }

    /**
     * inschrijven is sent as "soort"; the response listener treats the text "inschrijven" as a
     * sign-up and any other text as a sign-off.
     */
    public void startInOfUitSchrijvenChat(int groepID, String wachtwoord, String inschrijven, SchoolActivity schoolActivity, int schoolID) {
        HashMap<String,Object> values = new HashMap<>(4);
        values.put("groepid", groepID);
        values.put("wachtwoord", wachtwoord);
        values.put("soort", inschrijven);
        values.put("schoolid", schoolID);
        // The password is stored on the activity before the request is queued; a null activity
        // skips this.
        if(schoolActivity != null) schoolActivity.setMogelijkSupervisorWachtwoord(wachtwoord);
        CallCollector.addAction("CREATE_CHAT_GESPREK_DEELNAMEN", values,true);
    }
}
