package com.elrerel.oAuth;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.impl.DefaultClaims;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class OAuthHandler extends BaseHandler {

    private boolean isCallActive;
    private List<OAuthListener> oAuthListeners;
    /**
     * Identificatie van de app bij het aanvragen van een accessToken
     */
    private String requestClientId;
    /**
     * Secret identificatie van de app bij het aanvragen van een accessToken
     */
    private String requestClientSecret;
    /**
     * De preferences
     */
    private SharedPreferences preferences;
    /**
     * String waarmee de app uniek op een apparaat kan worden geidentificeerd
     */
    private String requestUniqueId;
    /**
     * UserId dat in het accessToken wordt meegegeven
     */
    private SparseIntArray accessTokenUserId;
    /**
     * De geldigheid van het accessToken dat in het accessToken wordt meegegeven
     */
    private SparseArray<Long> expiration;
    /**
     * De scopes die in het accessToken worden meegegeven
     */
    private SparseArray<ArrayList<String>> scopes;
    /**
     * School instance
     */
    private SchoolHandler schoolHandler;
    private int lastLoadedSchoolId;


    // object om te kunnen synchroniseren
    private static final Object syncObjectOAuthListeners = new Object();

    /**
     * public empty constructor
     */
    public OAuthHandler() {
    }

    /**
     * public constructor with clientId and clientSecret
     *
     * @param clientId
     * @param clientSecret
     */
    public OAuthHandler(String clientId, String clientSecret) {
        // call the empty constructor
        this();

        // check input clientId
        if (clientId != null) {
            // A null argument leaves the field unset. setup later replaces these values with the
            // stored ones anyway.
            this.requestClientId = clientId;
        }

        // check input clientSecret
        if (clientSecret != null) {
            this.requestClientSecret = clientSecret;
        }
    }

    /**
     * voeg de oauth waarden toe aan de contentValues:
     * - clientId
     * - clientSecret
     * - accessToken
     * - accessTokenId
     * - tokenType
     *
     * @param overview
     */
    public void addOauthFieldsToCall(ContentValues overview) {

        // Without an active school there is no key to look the tokens up by, so the call is sent
        // without any OAuth fields.
        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return;
        }

        // check overview
        if (overview != null) {

            // add clientId
            overview.put("clientid", requestClientId);

            // add clientSecret
            overview.put("clientsecret", requestClientSecret);

            // add accessToken
            overview.put("accesstoken", getValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, actieveSchool.getVeldid()));

            // add accessTokenId
            overview.put("accesstokenid", getValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN_ID, actieveSchool.getVeldid()));

            // add tokenType
            overview.put("tokentype", getValueFromPreferences(KEY_REQUEST_TOKEN_TYPE, actieveSchool.getVeldid()));
        }
    }

    /**
     * add instance to the list
     *
     * @param instance The instance to add to the list
     */
    public void addOAuthListener(OAuthListener instance) {

        synchronized (syncObjectOAuthListeners) {
            // check instance
            if (instance != null) {

                // check if instance is already in the list
                if (oAuthListeners != null && !oAuthListeners.contains(instance)) {

                    // add the instance to the list
                    oAuthListeners.add(instance);
                }
            }
        }
    }

    /**
     * Betekend dat als de response wordt gereturned:
     * true: de response moet verder worden geparsed
     * false: de response mag stoppen met verder laden
     *
     * @param jsonObject Optioneel, het resultaat van de call ()
     * @return true als aanvragende class door kan gaan, anders false
     */
    public boolean checkOAuthStatusInResponse(JSONObject jsonObject) {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return false;
        }

        // check jsonObject
        if (jsonObject != null && jsonObject.has("OAuthStatus")) {

            String oAuthStatus = JSON.getStringFromJSONObject(jsonObject, "OAuthStatus");
            String accessTokenId = JSON.getStringFromJSONObject(jsonObject, "OAuthId");

            // check oAuthStatus for 'ok'
            if (oAuthStatus.equals("ok")) {

                return true;
            } else if (oAuthStatus.equals("nok")) {

                // check if user was logged in
                if (accessTokenId.equals(getValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN_ID, actieveSchool.getVeldid()))) {

                    // start post 'getNewAccessToken' with refresh token
                    startRefreshTokenRequest();
                } else {

                    // broadcast that the main view may proceed
                    broadcastCanProceed();
                }
            }
        }

        // Also reached for "nok" and for responses without OAuthStatus. The caller must then stop
        // parsing, because the outcome arrives later through the listeners.
        return false;
    }

    /**
     * Get the userId from the token that we have received.
     *
     * @return userId
     */
    public int getAccessTokenUserId() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return 0;
        }

        // Reading the active school may first reload the cached token data if the school changed.
        return getAccessTokenUserId(actieveSchool.getVeldid());
    }

    //region getClientCredentialsFromTheServer
    /**
     * Get the credentials from the server
     */
    public void getClientCredentialsFromTheServer() {

        // check requestUniqueId on empty or null
        if (requestUniqueId == null || requestUniqueId.isEmpty()) {
            return;
        }

        HashMap<String, Object> overview = new HashMap<>(1);
        overview.put("deviceid", requestUniqueId);
        // A device id is required. Without one, no credentials request is made and no listener is
        // notified.
        CallCollector.addAction("OAUTH_GET_CREDENTIALS", overview, 5.0F, false, false);
    }
    //endregion

    @Override
    public void instanceWillBeTerminated() {

        requestClientId = null;
        requestClientSecret = null;
        preferences = null;
        schoolHandler = null;

        // After termination, add, remove and broadcast all do nothing, because each checks the
        // list for null.
        oAuthListeners = null;
        super.instanceWillBeTerminated();
    }

    /**
     * Er wordt gecontroleerd of we nog beschikken over een geldige acces token.
     * Als dit niet het geval is wordt er een nieuwe gevraagd met behulp van de refresh token.
     *
     * @return true als de accessToken nog geldig is, anders false.
     */
    public boolean isAccessTokenValid() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return false;
        }

        // check accessToken on empty
        String accessToken = getValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, actieveSchool.getVeldid());
        if (accessToken != null && !accessToken.isEmpty()) {

            // get the expiration of the accessToken
            long expiryTimeMillis = getExpiration(actieveSchool.getVeldid());

            // check validity of the accessToken, pointless if it is invalid 60 secs before expiration, just get a new one.
            if (expiryTimeMillis > 0 && System.currentTimeMillis() + 60000 < expiryTimeMillis) {

                return true;
            }
        }

        // AccessToken is either empty or invalid - request a new one
        getNewAccessToken();

        return false;
    }

    /**
     * check if the provided module (with scope) is allowed
     *
     * @param scope Scope to check
     * @return true if the module may be loaded, otherwise false
     */
    public boolean isModuleAllowed(String scope) {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return false;
        }

        // get all scopes
        ArrayList<String> scopes = getScopes(actieveSchool.getVeldid());

        // check scope for empty
        if (scopes != null && scopes.size() > 0) {

            // check if scope is present
            if (scopes.contains(scope)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Geeft aan of we zijn ingelogd als gebruiker.
     *
     * @return true als we zijn ingelogd met een userId groter dan 0, anders false
     */
    public boolean isLoggedIn() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return false;
        }

        // A user id above 0 counts as logged in, even if the token has expired.
        return getAccessTokenUserId(actieveSchool.getVeldid()) > 0;
    }

    /**
     * remove instance from the list
     *
     * @param instance The instance to remove from the list
     */
    public void removeOAuthListener(OAuthListener instance) {

        synchronized (syncObjectOAuthListeners) {
            // check instance
            if (instance != null) {

                // check oAuthListeners
                if (oAuthListeners != null) {

                    // remove the instance from the list
                    oAuthListeners.remove(instance);
                }
            }
        }
    }

    //region startLogin
    public void startLogin(String username, String password) {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            // Reports the failure through the collector so that login callers still get a
            // response.
            CallCollector.notifyOnActionResponse("OAUTH_LOGIN", "nok", new JSONObject());

            return;
        }

        // Repeated taps while a login or refresh is in flight are ignored silently, with no
        // response sent.
        if (isCallActive || username == null || username.isEmpty() || password == null || password.isEmpty() || preferences == null) {

            return;
        }

        // isCallActive serialises the login and refresh requests. It is cleared only in the
        // response handler or when no refresh token exists, so a response that never arrives
        // blocks any later login or refresh.
        isCallActive = true;

        HashMap<String, Object> overview = new HashMap<>(6);
        overview.put("email", username);
        overview.put("wachtwoord", password);
        overview.put("scope", "user:full");
        overview.put("devicetype", "OS_ANDROID");
        overview.put("deviceid", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
        overview.put("schoolid", actieveSchool.getVeldid());
        CallCollector.addAction("OAUTH_LOGIN", overview, false);
    }
    //endregion

    /**
     * Uitloggen
     */
    public void logOut() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            CallCollector.notifyOnActionResponse("OAUTH_LOGOUT", "nok", new JSONObject());

            return;
        }

        // get preferences
        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();

        // check if notification registration already happened
        if (preferences == null || !preferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false)) {

            // reset the accessToken data
            parseAccessTokenResponse(null, "nok");

            // broadcast that we need to proceed and inform user that he should log in
            broadcastShouldForceLogout();

            return;
        }

        // get registrationId
        String registrationId = preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");

        // check registrationId for empty
        if (registrationId.isEmpty()) {

            // reset the accessToken data
            parseAccessTokenResponse(null, "nok");

            // broadcast that we need to proceed and inform user that he should log in
            broadcastShouldForceLogout();
        } else {

            HashMap<String, Object> overview = new HashMap<>(4);
            overview.put("os", "android");
            overview.put("deviceid", registrationId);
            // "n" marks the push account inactive. Local tokens are cleared only when the response
            // reports success, in the OAUTH_LOGOUT branch below.
            overview.put("actief", "n");
            overview.put("schoolid", actieveSchool.getVeldid());
            CallCollector.addAction("OAUTH_LOGOUT", overview);
        }
    }

    /**
     * Voer update_voor_school_met_chat uit op de pushaccount
     */
    public void updatePushAccountVoorSchoolMetChat(int kindId, boolean forceUpdate) {

        // get preferences
        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();

        // check if notification registration already happened
        if (preferences == null || !preferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false) || preferences.getBoolean("update_voor_school_met_chat_uitgevoerd" + kindId, false)) {

            return;
        }

        // get registrationId
        String registrationId = preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");

        // check registrationId for empty
        if (registrationId.isEmpty()) {

            return;
        }

        HashMap<String, Object> overview = new HashMap<>(3);
        overview.put("os", "android");
        overview.put("deviceid", registrationId);
        overview.put("schoolid", kindId);
        CallCollector.addAction("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT", overview, 5.0F, forceUpdate, true);
    }

    /**
     * Voer update_voor_school_met_whitelist uit op de pushaccount
     */
    public void updatePushAccountVoorSchoolMetWhitelist(int kindId, boolean forceUpdate) {

        // get preferences
        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();

        // check if notification registration already happened
        if (preferences == null || !preferences.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false) || preferences.getBoolean("update_voor_school_met_whitelist_uitgevoerd" + kindId, false)) {

            return;
        }

        // get registrationId
        String registrationId = preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");

        // check registrationId for empty
        if (registrationId.isEmpty()) {

            return;
        }

        HashMap<String, Object> overview = new HashMap<>(3);
        overview.put("os", "android");
        overview.put("deviceid", registrationId);
        overview.put("schoolid", kindId);
        CallCollector.addAction("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_WHITELIST", overview, 5.0F, forceUpdate, true);
    }

    /**
     * Start het herstellen van het wachtwoord
     *
     * @param schoolid    School waarop de account is aangemaakt
     * @param emailadress Email van de account
     */
    public void startRestorePassword(int schoolid, String emailadress) {

        HashMap<String, Object> overview = new HashMap<>(1);
        overview.put("email", emailadress);
        overview.put("schoolid", schoolid);
        CallCollector.addAction("RESTORE_PASSWORD", overview);
    }

    /**
     * set interface 'CallCollectorListener' to get callbacks about the call
     */
    @Override
    protected void setCallCollectorListener() {

        callCollectorListener = new CallCollectorListener() {

            @Override
            public void onActionResponse(String action, String responseMessage, Object data) {

                // check action + check data
                if (action.equals("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN")) {

                    // check for a new valid access token
                    parseAccessTokenResponse((JSONObject) data, responseMessage);

                    if (responseMessage.equals("ok")) {

                        // check if the new AccessToken is really valid
                        if (isAccessTokenValid()) {

                            // broadcast that a new valid AccessToken is received
                            broadcastCanProceed();

                            // send status of the call to the caller
                            actionCompletedSuccesfully(action, responseMessage);
                        } else {

                            // broadcast that we need to proceed and inform user that he should log in
                            broadcastShouldForceLogout();

                            // send status of the call to the caller
                            actionCompletedFailure(action, responseMessage);
                        }
                    } else {

                        // broadcast that we need to proceed and inform user that he should log in
                        broadcastShouldForceLogout();

                        // send status of the call to the caller
                        actionCompletedFailure(action, responseMessage);
                    }

                    // Cleared only after the broadcasts, so a listener that calls
                    // isAccessTokenValid cannot start a second refresh in the meantime.
                    resetIsCallActive();
                } else if (action.equals("OAUTH_LOGIN")) {

                    // parse the login response
                    parseAccessTokenResponse((JSONObject) data, responseMessage);

                    // check if the new AccessToken is really valid
                    if (isAccessTokenValid()) {

                        // send status of the call to the caller
                        actionCompletedSuccesfully(action, responseMessage);
                    } else {

                        // send status of the call to the caller
                        actionCompletedFailure(action, responseMessage);
                    }

                    // Cleared after the validity check, so any refresh that check triggers is
                    // blocked while the login is still being processed.
                    resetIsCallActive();
                } else if (action.equals("OAUTH_LOGOUT")) {

                    // check notification status
                    if (isNotificationOK(responseMessage)) {

                        // reset the accessToken data
                        parseAccessTokenResponse(null, "nok");

                        // broadcast that we need to proceed and inform user that he should log in
                        broadcastShouldForceLogout();
                    }

                    // default implementation
                    handleActionDefaultWay(action, responseMessage);
                } else if (action.equals("OAUTH_GET_CREDENTIALS")) {

                    // check for success
                    if (responseMessage.equals("ok")) {

                        // Credentials are persisted under global keys, not per school, so every
                        // school shares the same client id and secret.
                        requestClientId = JSON.getStringFromJSONObject((JSONObject) data, "clientid");
                        requestClientSecret = JSON.getStringFromJSONObject((JSONObject) data, "clientsecret");
                        saveDataToPreferences();

                        // send status of the call to the caller
                        actionCompletedSuccesfully(action, responseMessage);
                    } else {

                        // send status of the call to the caller
                        actionCompletedFailure(action, responseMessage);
                    }
                } else if (action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT")) {

                    // check for success
                    if (responseMessage.equals("ok")) {

                        // check preferences on null
                        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();
                        if (preferences != null) {

                            // The flag is keyed by the kindid returned in the response, not by the
                            // id that was sent. The server must echo the same id, or the update is
                            // repeated.
                            int kindId = JSON.getIntFromJSONObject((JSONObject) data, "kindid");
                            preferences.edit().putBoolean("update_voor_school_met_chat_uitgevoerd" + kindId, true).apply();
                        }
                    }

                    // default implementation
                    handleActionDefaultWay(action, responseMessage);
                } else if (action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_WHITELIST")) {

                    // check for success
                    if (responseMessage.equals("ok")) {

                        // check preferences on null
                        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();
                        if (preferences != null) {

                            int kindId = JSON.getIntFromJSONObject((JSONObject) data, "kindid");
                            preferences.edit().putBoolean("update_voor_school_met_whitelist_uitgevoerd" + kindId, true).apply();
                        }
                    }

                    // default implementation
                    handleActionDefaultWay(action, responseMessage);
                } else if (action.equals("RESTORE_PASSWORD")) {

                    // default implementation
                    handleActionDefaultWay(action, responseMessage);
                }
            }

            // Only these four actions are reported as lacking a connection. The logout and
            // push-account actions are not included.
            @Override
            public void noInternetConnection() {

                // send status of the call to the caller
                actionnoInternetConnection("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN");
                // Reports the missing connection to callers of the credentials request.
                actionnoInternetConnection("OAUTH_GET_CREDENTIALS");
                actionnoInternetConnection("OAUTH_LOGIN");
                actionnoInternetConnection("RESTORE_PASSWORD");
            }
        };

        // default implementation
        super.setCallCollectorListener();
    }

    @Override
    protected void setup() {

        // basic setup
        super.setup();

        // initialise preferences
        preferences = BaseModel.getSharedPreferences();

        // initialize call variables
        oAuthListeners = new ArrayList<>(20);
        schoolHandler = Factory.getSchoolHandlerInstance();
        accessTokenUserId = new SparseIntArray(100);
        expiration = new SparseArray<>(100);
        scopes = new SparseArray<>(100);

        School actieveSchool = getActieveSchool();
        if (actieveSchool != null) {

            // Seeding the last id keeps the first getActieveSchool call from reloading data a
            // second time on top of the explicit load below.
            lastLoadedSchoolId = actieveSchool.getVeldid();
        }

        // One-time migration guarded by the "correctedLogin" flag. Token values stored under the
        // old global keys are copied to the per-school keys of school 172, and the flag is set
        // afterwards so the copy never runs twice.
        if (!preferences.getBoolean("correctedLogin", false)) {

            // move old global preferences to school specific connection
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, 172, preferences.getString(KEY_REQUEST_ACCESS_TOKEN, ""));
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN_ID, 172, preferences.getString(KEY_REQUEST_ACCESS_TOKEN_ID, ""));
            setValueFromPreferences(KEY_REQUEST_REFRESH_TOKEN, 172, preferences.getString(KEY_REQUEST_REFRESH_TOKEN, ""));
            setValueFromPreferences(KEY_REQUEST_CERTIFICATE, 172, preferences.getString(KEY_REQUEST_CERTIFICATE, ""));
            setValueFromPreferences(KEY_REQUEST_TOKEN_TYPE, 172, preferences.getString(KEY_REQUEST_TOKEN_TYPE, ""));

            preferences.edit().putBoolean("correctedLogin", true).apply();
        }

        // Client credentials must be loaded before the school-related data, because loading may
        // already start a refresh call.
        setDataFromPreferences();
        // May start a token refresh straight away if the stored token for the active school is
        // missing or about to expire.
        loadDataSchoolRelated();
    }

    //region Helper methods
    private void broadcastCanProceed() {

        if (oAuthListeners != null) {

            // Iterated under the same lock used by add and remove. A listener that adds or removes
            // itself from inside its callback would modify the list during the loop.
            synchronized (syncObjectOAuthListeners) {

                for (OAuthListener instance : oAuthListeners) {

                    instance.canProceed();
                }
            }
        }
    }

    private void broadcastShouldForceLogout() {

        SchoolPraatModel.log("SchoolPraatFragmentOAuth -> broadcastShouldForceLogout");

        if (oAuthListeners != null) {

            // All listeners get shouldStop before any gets shouldForceLogout, so that no listener
            // is still working when the logout is handled.
            synchronized (syncObjectOAuthListeners) {

                for (OAuthListener instance : oAuthListeners) {

                    if (instance != null) {

                        instance.shouldStop();
                    }
                }

                for (OAuthListener instance : oAuthListeners) {

                    if (instance != null) {

                        instance.shouldForceLogout();
                    }
                }
            }
        }
    }

    /**
     * Get the accessTokenUserId from SparseIntArray
     *
     * @param schoolId The current schoolId
     * @return The accessTokenUserId
     */
    private int getAccessTokenUserId(int schoolId) {

        // School ids of 0 or below are never stored, so they always read as user 0, which means
        // not logged in.
        if (accessTokenUserId != null && schoolId > 0) {

            return accessTokenUserId.get(schoolId, 0);
        }

        return 0;
    }

    /**
     * Get the expiration time from SparseArray
     *
     * @param schoolId The current schoolId
     * @return The expiration time in MilliSeconds
     */
    private long getExpiration(int schoolId) {

        if (expiration != null && schoolId > 0) {

            Long value = expiration.get(schoolId);
            if (value == null) {

                return 0;
            } else {

                return value;
            }
        }

        return 0;
    }

    /**
     * Get the scope-object from SparseArray
     *
     * @param schoolId The current schoolId
     * @return The ArrayList<String> that contains the scopes
     */
    private ArrayList<String> getScopes(int schoolId) {

        if (scopes != null && schoolId > 0) {

            // A school with no entry gets a fresh empty list that is not stored. Adding to it has
            // no effect on the cached scopes.
            return scopes.get(schoolId, new ArrayList<String>());
        }

        return new ArrayList<>();
    }

    private School getActieveSchool() {

        if (schoolHandler == null) {

            return null;
        }

        School actieveSchool = schoolHandler.getActieveSchool();
        if (actieveSchool == null) {

            return null;
        }

        // Switching the active school reloads the cached user id, expiration and scopes for the
        // new school. Without this, callers would read the previous school's token data from the
        // sparse arrays.
        if (lastLoadedSchoolId != actieveSchool.getVeldid()) {

            lastLoadedSchoolId = actieveSchool.getVeldid();
            loadDataSchoolRelated();
        }

        return actieveSchool;
    }

    /**
     * wanneer de refresh token wordt gebruikt om een nieuwe accessToken op de vragen
     */
    private synchronized void getNewAccessToken() {

        // check for active call
        if (isCallActive) {

            return;
        }

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return;
        }

        String refreshToken = getValueFromPreferences(KEY_REQUEST_REFRESH_TOKEN, actieveSchool.getVeldid());
        // Without a refresh token nothing can be renewed, so the listeners are told to log out.
        // The flag is cleared in case an earlier failed path left it set.
        if (refreshToken == null || refreshToken.isEmpty()) {

            // refreshToken is empty ==> We cannot do anything
            broadcastShouldForceLogout();
            resetIsCallActive();
        } else {

            // send refreshToken to the server for validation and retrieving a new valid AccessToken
            startRefreshTokenRequest();
        }
    }

    /**
     * get value from preferences
     *
     * @param preferenceKey The preferenceKey
     * @param schoolId      The current schoolId
     * @return The value for the preferenceKey
     */
    private String getValueFromPreferences(String preferenceKey, int schoolId) {

        if (preferences != null && preferenceKey != null && !preferenceKey.isEmpty() && schoolId > 0) {

            // Returns an empty string when nothing is stored, and null only when a precondition
            // fails. Callers check for both.
            return preferences.getString(preferenceKey + schoolId, "");
        }

        return null;
    }

    private void loadDataSchoolRelated() {

        // parseAccessToken AccessToken
        parseAccessToken();

        // check if accessToken is valid
        isAccessTokenValid();
    }

    /**
     * De accessToken wordt gedecodeerd. Er wordt gecontroleerd op de expiration.
     * We krijgen de scopes en de userId uit het accessToken.
     */
    private void parseAccessToken() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return;
        }

        String accessToken = getValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, actieveSchool.getVeldid());
        String certificate = getValueFromPreferences(KEY_REQUEST_CERTIFICATE, actieveSchool.getVeldid());

        if (accessToken == null || accessToken.isEmpty() || certificate == null || certificate.isEmpty()) {

            // one of the inputs is invalid, we should just reset the accessToken values
            setAccessTokenUserId(actieveSchool.getVeldid(), 0);
            setExpiration(actieveSchool.getVeldid(), 0);
            setScopes(actieveSchool.getVeldid(), new ArrayList<String>(0));
            return;
        }

        // The stored certificate is PEM text and is parsed as X.509. Its public key verifies the
        // token signature, so a token that fails verification lands in the generic catch and all
        // cached values for the school are reset.
        try {

            // create certificate instance
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate.getBytes()));

            // retrieve the claims
            Object obj = Jwts.parser().setSigningKey(cert.getPublicKey()).parse(accessToken).getBody();

            // check for type match
            if (obj.getClass().equals(DefaultClaims.class)) {

                parseClaims((DefaultClaims) obj);
            } else {

                // we should just reset the invalid accessToken values
                setAccessTokenUserId(actieveSchool.getVeldid(), 0);
                setExpiration(actieveSchool.getVeldid(), 0);
                setScopes(actieveSchool.getVeldid(), new ArrayList<String>(0));
            }
        } catch (ExpiredJwtException e) {
            // expired
            e.printStackTrace();

            // An expired but correctly signed token still yields its claims. Keeping them
            // preserves the user id and scopes, and the past expiration makes isAccessTokenValid
            // request a refresh.
            parseClaims((DefaultClaims) e.getClaims());
        } catch (Exception e) {
            // not decodable
            e.printStackTrace();

            setAccessTokenUserId(actieveSchool.getVeldid(), 0);
            setExpiration(actieveSchool.getVeldid(), 0);
            setScopes(actieveSchool.getVeldid(), new ArrayList<String>(0));
        }
    }

    /**
     * save the claims from the accessToken to local variables
     *
     * @param claims The claims from the accessToken
     */
    private void parseClaims(DefaultClaims claims) {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return;
        }

        // check claims on null
        if (claims != null) {

            // get the expiration
            long expiration;
            Date expirationDate = claims.getExpiration();

            // check expirationDate on null
            if (expirationDate != null) {

                // Kept in milliseconds, the same unit System.currentTimeMillis uses in the
                // validity check.
                expiration = expirationDate.getTime();
            } else {

                expiration = 0;
            }

            // we should place the valid accessToken values
            setAccessTokenUserId(actieveSchool.getVeldid(), Integer.valueOf(claims.getSubject()));
            setExpiration(actieveSchool.getVeldid(), expiration);
            // The scopes claim may be absent, in which case null is stored. isModuleAllowed and
            // getScopes tolerate this because contains is only called after a null check.
            setScopes(actieveSchool.getVeldid(), claims.get("scopes", ArrayList.class));
        } else {

            // claims are empty, we should just reset the accessToken values
            setAccessTokenUserId(actieveSchool.getVeldid(), 0);
            setExpiration(actieveSchool.getVeldid(), 0);
            setScopes(actieveSchool.getVeldid(), new ArrayList<String>(0));
        }
    }

    /**
     * De accesToken, accessTokenId, refreshToken, certificate en tokenType worden lokaal opgeslagen.
     * Bij een ander resultaat dan "ok" worden ze leeggemaakt.
     *
     * @param responseString Het resultaat van de call
     * @param oauthObject    JSONObject exepct oauth
     */
    private void parseAccessTokenResponse(JSONObject oauthObject, String responseString) {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            return;
        }

        if (responseString.equals("ok")) {

            // Token fields sit in the nested "oauth" object. With any other result, all five
            // stored values are overwritten with empty strings for the active school.
            oauthObject = JSON.getJSONObjectFromData(oauthObject, "oauth");

            // set tokenType
            setValueFromPreferences(KEY_REQUEST_TOKEN_TYPE, actieveSchool.getVeldid(), JSON.getStringFromJSONObject(oauthObject, "tokentype"));

            // set accessToken
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, actieveSchool.getVeldid(), JSON.getStringFromJSONObject(oauthObject, "accesstoken"));

            // set accessTokenId
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN_ID, actieveSchool.getVeldid(), JSON.getStringFromJSONObject(oauthObject, "accesstokenid"));

            // set refreshToken
            setValueFromPreferences(KEY_REQUEST_REFRESH_TOKEN, actieveSchool.getVeldid(), JSON.getStringFromJSONObject(oauthObject, "refreshtoken"));

            // set certificate
            setValueFromPreferences(KEY_REQUEST_CERTIFICATE, actieveSchool.getVeldid(), JSON.getStringFromJSONObject(oauthObject, "certificate"));
        } else {

            // reset tokenType
            setValueFromPreferences(KEY_REQUEST_TOKEN_TYPE, actieveSchool.getVeldid(), "");

            // reset accessToken
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN, actieveSchool.getVeldid(), "");

            // reset accessTokenId
            setValueFromPreferences(KEY_REQUEST_ACCESS_TOKEN_ID, actieveSchool.getVeldid(), "");

            // reset refreshToken
            setValueFromPreferences(KEY_REQUEST_REFRESH_TOKEN, actieveSchool.getVeldid(), "");

            // reset certificate
            setValueFromPreferences(KEY_REQUEST_CERTIFICATE, actieveSchool.getVeldid(), "");
        }

        // Re-decodes right away so that the cached user id, expiration and scopes match the values
        // just stored.
        parseAccessToken();
    }

    private void resetIsCallActive() {

        isCallActive = false;
    }

    private void saveDataToPreferences() {

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_REQUEST_CLIENT_ID, requestClientId);
            editor.putString(KEY_REQUEST_CLIENT_SECRET, requestClientSecret);
            editor.apply();
        }
    }

    /**
     * Set the accessTokenUserId in SparseIntArray
     *
     * @param schoolId              The current schoolId
     * @param accessTokenUserIdInfo The accessTokenUserId
     */
    private void setAccessTokenUserId(int schoolId, int accessTokenUserIdInfo) {

        if (accessTokenUserId != null && schoolId > 0) {

            accessTokenUserId.put(schoolId, accessTokenUserIdInfo);
        }
    }

    /**
     * Set the expiration-time in SparseArray
     *
     * @param schoolId        The current schoolId
     * @param expirationInfo  The expiration-time in MilliSeconds
     */
    private void setExpiration(int schoolId, long expirationInfo) {

        if (expiration != null && schoolId > 0) {

            expiration.put(schoolId, expirationInfo);
        }
    }

    /**
     * Set the scopes in SparseArray
     *
     * @param schoolId        The current schoolId
     * @param scopesInfo      The scopes
     */
    private void setScopes(int schoolId, ArrayList<String> scopesInfo) {

        if (scopes != null && schoolId > 0) {

            scopes.put(schoolId, scopesInfo);
        }
    }

    private void setDataFromPreferences() {

        if (preferences != null) {

            // get the clientId and its secret
            requestClientId = preferences.getString(KEY_REQUEST_CLIENT_ID, "");
            // Missing values read as empty strings rather than null.
            requestClientSecret = preferences.getString(KEY_REQUEST_CLIENT_SECRET, "");

            // unique id of the app in the system
            requestUniqueId = BaseModel.getUniqueAppDeviceId();
        }
    }

    /**
     * set/save value to the preferences
     *
     * @param preferenceKey   The preference-key under the value should be saved
     * @param schoolIndentity The current schoolId
     * @param preferenceValue The value to save
     */
    private void setValueFromPreferences(String preferenceKey, int schoolIndentity, String preferenceValue) {

        if (preferences != null && preferenceKey != null && !preferenceKey.isEmpty() && schoolIndentity > 0) {

            // Ignored when the school id is 0 or below, the same as the getter, so such ids never
            // persist anything.
            preferences.edit().putString(preferenceKey + schoolIndentity, preferenceValue).apply();
        }
    }

    private void startRefreshTokenRequest() {

        School actieveSchool = getActieveSchool();
        if (actieveSchool == null) {

            CallCollector.notifyOnActionResponse("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", "nok", new JSONObject());

            return;
        }

        // The flag is checked and set together, so that a concurrent "nok" response and an expiry
        // check do not both send the same refresh request.
        if (preferences != null && !isCallActive) {

            // Set before the call is queued. It is cleared in the
            // OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN branch of the listener.
            isCallActive = true;

            HashMap<String, Object> overview = new HashMap<>(2);
            overview.put("refreshtoken", getValueFromPreferences(KEY_REQUEST_REFRESH_TOKEN, actieveSchool.getVeldid()));
            overview.put("schoolid", actieveSchool.getVeldid());
            CallCollector.addAction("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN", overview, false);
        }
    }

    public void log() {
    }

    /**
     * Preference keys are never used bare for token data: the school id is appended, so
     * "oauth_request_access_token" becomes "oauth_request_access_token172" for school 172. Client
     * id and secret are the exception and are stored under the bare key.
     */
    private final String KEY_REQUEST_ACCESS_TOKEN = "oauth_request_access_token";
    private final String KEY_REQUEST_ACCESS_TOKEN_ID = "oauth_request_access_token_id";
    private final String KEY_REQUEST_CLIENT_ID = "oauth_request_client_id";
    private final String KEY_REQUEST_CLIENT_SECRET = "oauth_request_client_secret";
    private final String KEY_REQUEST_REFRESH_TOKEN = "oauth_request_refresh_token";
    private final String KEY_REQUEST_CERTIFICATE = "oauth_request_certificate";
    private final String KEY_REQUEST_TOKEN_TYPE = "oauth_request_token_type";
    //endregion
}
