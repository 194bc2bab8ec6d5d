/*
 * Keeps the schools loaded from the database, the list of schools the user follows and one active
 * school, and keeps them in step with the server through CallCollector actions. Request methods
 * queue actions "1", "211", "51", "53" and "50d", and the single listener built in the constructor
 * handles the responses. The responses update School objects, login flags and tokens in
 * SharedPreferences, and the row of the gekozenScholen table. The chosen list and active school
 * are read from that row at construction and written back after each change through
 * slaGekozenScholenOp. haalScholenOp is the only method here that registers the listener with
 * CallCollector.
 */
package com.elrerel.schoolpraatayundo.handlers;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Beheer van de scholen
 *
 */
public class SchoolHandler extends BaseHandler{

    /**
     * Schools the user follows, in the order they were added; addGekozenSchool skips a school that
     * is already in the list.
     */
    private ArrayList<BaseObject> gekozenScholen;


    /**
     * The school that screens currently work with; it may be null and is cleared when
     * removeSchoolData removes that same school.
     */
    private School actieveSchool;
    private Location location;

    public SchoolHandler() {
        super();

        // Fills the base handler's object map from the School table, keyed by veldid, so
        // getObjectByID can resolve schools before any server response arrives.
        loadFromDatabase(School.class,"veldid");

        gekozenScholen = new ArrayList<>();

        // One listener for all school actions; it dispatches on the action string and then on
        // whether the result is "ok".
        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String result, Object data) {
                // Actions "1" and "1b" both carry the full school list; only "1b" also sends the
                // chosen list to the push service afterwards.
                if (action.equals("1") || action.equals("1b")){
                    if (result.equals("ok")){
                        JSONObject jo=(JSONObject) data;
                        JSONArray ja = JSON.getJSONArrayFromData(jo,"scholen");
                        int aantal=ja.length();

                        for (int i = 0; i < aantal; i++) {
                            JSONObject joSchool=JSON.getJSONObjectFromJSONArray(ja,i);
                            // Known schools are updated in place, so the references held in
                            // gekozenScholen and actieveSchool stay valid.
                            School school=(School) getObjectByID(JSON.getIntFromJSONObject(joSchool,"veldid"));

                            if (school == null) {
                                school = new School(joSchool);
                                // A new school is stored only when its id is 172, and it then
                                // becomes chosen and active in one step; other new schools in the
                                // response are not added.
                                if (school.getID()==172) {
                                    addObject(school);
                                    addGekozenSchool(school);
                                    setActieveSchool(school);
                                    slaGekozenScholenOp();
                                }
                            }else{
                                // Known schools are updated whatever their id, and id 172 is made
                                // chosen and active again; because addGekozenSchool skips
                                // duplicates, repeating this on each refresh does not grow the
                                // list.
                                school.updateObjectWithJSONObject(joSchool);
                                if (school.getID()==172) {
                                    addGekozenSchool(school);
                                    setActieveSchool(school);
                                    slaGekozenScholenOp();
                                }
                            }
                        }
                        // Drops every held school whose id is not in the server's "valideids"
                        // array.
                        removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jo, "valideids"));

                        if (action.equals("1b")){
                            updatePushgekozenScholen();
                        }
                        actionCompletedSuccesfully(action,result);
                    } else {
                        actionCompletedFailure(action, result);
                    }
                }else if (action.equals("211")){
                    if (result.equals("ok")){
                        // With no active school the response is still reported as a success, but
                        // nothing is stored.
                        if (actieveSchool != null) {
                            SharedPreferences sp = SchoolPraatModel.getSharedPreferences();
                            // The editor stays null without SharedPreferences; the login flags are
                            // then still set on the school, but no tokens are saved.
                            SharedPreferences.Editor edt = null;
                            if (sp != null) {
                                edt = sp.edit();
                            }

                            JSONObject jo = (JSONObject) data;
                            // A role counts as logged in only when its answer field equals this
                            // fixed code; any other value logs that role out, clears its password
                            // and empties its token. Parents and teachers are checked separately,
                            // so one can succeed while the other fails.
                            if (JSON.getStringFromJSONObject(jo, "antwoordouders").equals("21287764")) {
                                actieveSchool.setIsIngelogdOuder(true);
                                if (edt != null) {
                                    edt.putString("tokenouder_" + actieveSchool.getVeldid(), JSON.getStringFromJSONObject(jo, "tokenouder"));
                                }
                            } else {
                                actieveSchool.setIsIngelogdOuder(false);
                                actieveSchool.setWachtwoordOuder("");
                                if (edt != null) {
                                    edt.putString("tokenouder_" + actieveSchool.getVeldid(), "");
                                }
                            }
                            if (JSON.getStringFromJSONObject(jo, "antwoorddocenten").equals("21287764")) {
                                actieveSchool.setIsIngelogdDocent(true);
                                if (edt != null) {
                                    edt.putString("tokendocent_" + actieveSchool.getVeldid(), JSON.getStringFromJSONObject(jo, "tokendocent"));
                                }
                            } else {
                                actieveSchool.setIsIngelogdDocent(false);
                                actieveSchool.setWachtwoordDocent("");
                                if (edt != null) {
                                    edt.putString("tokendocent_" + actieveSchool.getVeldid(), "");
                                }
                            }
                            // The flags and cleared passwords are written to the database first,
                            // and the token edits are applied after that.
                            actieveSchool.saveDataToDatabaseForced();
                            if (edt != null) {
                                edt.apply();
                            }
                        }

                        actionCompletedSuccesfully(action,result);
                    }else{
                        actionCompletedFailure(action, result);
                    }
                }else if (action.equals("51")){
                    // Result "101" is handled like "ok", and the local data of the school is
                    // removed in both cases.
                    if (result.equals("ok") || result.equals("101")){
                        JSONObject jo = (JSONObject) data;
                        // The school comes from the response's "schoolid"; if no held school
                        // matches, the action is only reported as successful.
                        School school = (School) getObjectByID(JSON.getIntFromJSONObject(jo,"schoolid"));

                        if (school != null) {
                            removeSchoolData(school);
                        }
                        actionCompletedSuccesfully(action,result);
                    }else{
                        actionCompletedFailure(action,result);
                    }
                }else if (action.equals("53")){
                    if (result.equals("ok")){
                        JSONObject jo = (JSONObject) data;
                        SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();

                        if (sharedPreferences != null) {
                            // Splits the settings on "@" and joins the non-empty pieces with
                            // commas. For example, "@3@@7@" splits into "", "3", "", "7" and
                            // becomes "3,7".
                            String str = JSON.getStringFromJSONObject(jo,"instellingen");
                            StringBuilder sb = null;
                            if (str != null) {
                                sb = new StringBuilder(str.length());
                                String[] parts = str.split("@");
                                for (String part : parts) {
                                    if (!part.isEmpty()){
                                        if (!part.contains("@")) {
                                            if (sb.length() > 0) {
                                                sb.append(",");
                                            }
                                            sb.append(part);
                                        }
                                    }
                                }
                            }
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Stored under "pushgroepen_" plus the child id; a missing settings
                            // string stores an empty string.
                            editor.putString("pushgroepen_"+ JSON.getIntFromJSONObject(jo,"kindid"), sb != null ? sb.toString() : "");
                            editor.apply();
                        }

                        SchoolPraatModel.log("gekozenPushGroepen: action.equals(DefaultValues.ACTION_GET_PUSH_SETTINGS)");
                        actionCompletedSuccesfully(action,result);
                    }else{
                        actionCompletedFailure(action,result);
                    }
                }

                // This check sits outside the else-if chain, so it runs for every response. After
                // either push-account update succeeds, the push settings of the active school are
                // fetched again and come back as action "53".
                if (action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_WHITELIST") || action.equals("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT")){
                    if (result.equals("ok")){
                        haalPushInstellingen();
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                // Only actions "1", "1b" and "211" are reported as failed for lack of a
                // connection.
                actionnoInternetConnection("1");
                actionnoInternetConnection("1b");
                actionnoInternetConnection("211");
            }
        };

        // Runs after loadFromDatabase because getObjectByID needs the loaded schools to resolve
        // the stored ids.
        haalGekozenScholenOp();
    }

    /**
     * Voegt een school toe aan de lijst die wordt gevolgd
     * @param school de school die toegevoegd moet worden
     */
    public void addGekozenSchool(School school){
        if (school != null){
            // A school that is already chosen changes nothing; a new one is added and saved at
            // once.
            if (!gekozenScholen.contains(school)) {
                gekozenScholen.add(school);
                slaGekozenScholenOp();
            }
        }
    }

    /**
     * Logt de school in op basis van de instelling van het wachtwoord
     */
    public void controleerLogin(){
        // Without an active school no request is sent.
        if (actieveSchool != null){
            HashMap<String,Object> map = new HashMap<>(6);
            map.put("wachtwoordouders",actieveSchool.getWachtwoordOuder());
            map.put("wachtwoorddocenten",actieveSchool.getWachtwoordDocent());
            map.put("generatetokenifempty", "j");
            map.put("schoolid",actieveSchool.getID());

            // Tokens from earlier logins go along with the passwords; without SharedPreferences
            // only the passwords, the flag and the school id are sent. The listener handles the
            // reply as action "211".
            SharedPreferences sp = SchoolPraatModel.getSharedPreferences();
            if (sp != null){
                map.put("tokendocent",sp.getString("tokendocent_"+actieveSchool.getVeldid(),""));
                map.put("tokenouder",sp.getString("tokenouder_"+actieveSchool.getVeldid(),""));
            }

            CallCollector.addAction("211",map, 3.0F);
        }
    }

    /**
     * Geeft de school terug die momenteel gekozen is voor het benaderen van de gegevens
     * @return De school indien er een actieve school is
     */
    public School getActieveSchool() {
        return actieveSchool;
    }

    /**
     * Geeft de lijst met de gekozen scholen terug
     * @return lijst met de gekozen scholen
     */
    public ArrayList<BaseObject> getGekozenScholen() {
        // Returns a shallow copy, so callers can change the returned list without touching the
        // chosen list, while the School objects themselves are shared.
        return (ArrayList<BaseObject>) gekozenScholen.clone();
    }

    /**
     * Geeft aan hoeveel scholen er gekozen zijn
     * @return aantal gekozen scholen
     */
    public int getGekozenScholenAantallen() {
        return gekozenScholen.size();
    }

    /**
     * Haalt nieuwe gegevens op over de push instellingen
     */
    public void haalPushInstellingen() {
        // Needs both an active school and SharedPreferences; the device id is an empty string when
        // no push registration id is stored.
        if (actieveSchool != null) {
            SharedPreferences sp = SchoolPraatModel.getSharedPreferences();
            if (sp != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("schoolid", actieveSchool.getVeldid());
                data.put("os", "android");
                data.put("deviceid", sp.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                SchoolPraatModel.log("gekozenPushGroepen: CallCollector.addAction(DefaultValues.ACTION_GET_PUSH_SETTINGS, data)");
                CallCollector.addAction("53", data);
            }
        }
    }

    /**
     * Haalt nieuwe gegevens op over de opgeslagen scholen
     */
    public void haalScholenOp(){
        // Registers the listener before queuing action "1", and always asks for school 172, the
        // same id the listener makes chosen and active.
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String,Object> map = new HashMap<>();
        map.put("epochScholen",getHighestEpoch());
        map.put("schoolid",172);
        CallCollector.addAction("1",map, 3.0F);
    }

    @Override
    public void instanceWillBeTerminated() {
        // Writes the chosen list and active school to the database before the handler goes away.
        slaGekozenScholenOp();
    }
    /**
     * Geeft terug of de gevraagde school gekozen is
     * @param school wat de school is die gecontroleerd moet worden
     * @return true als de school gekozen is false als de school niet gekozen is
     */
    public boolean isSchoolGekozen(School school){
        // Compares by veldid rather than by object, so another School instance with the same
        // veldid also counts as chosen.
        boolean isAlGekozen = false;
        if (school!=null) {
            if (gekozenScholen != null && gekozenScholen.size() > 0) {
                for (BaseObject gekozenSchool : gekozenScholen) {
                    if (gekozenSchool.getVeldid()==school.getVeldid()){
                        isAlGekozen = true;
                        break;
                    }
                }
            }
        }
        return isAlGekozen;
    }
    /**
     * Vraagt de server om de school te verwijderen; de gegevens worden bij het antwoord verwijderd
     * @param school the school that need to be removed
     */
    public void removeGekozenSchool(School school) {
        // Nothing is removed locally here; removeSchoolData runs only when the "51" response
        // arrives. Without SharedPreferences no request is sent.
        if (school != null) {
            SharedPreferences sp = SchoolPraatModel.getSharedPreferences();
            if (sp != null) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("schoolid", school.getVeldid());
                data.put("os", "android");
                data.put("deviceid", sp.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                CallCollector.addAction("51", data);
            }
        }
    }

    /**
     * Zet de actieve school voor het bijhouden van de data
     * @param actieveSchool de school welke de actieve school is
     */
    public void setActieveSchool(School actieveSchool) {
        this.actieveSchool = actieveSchool;
    }

    public int zoekBesturen() {
        // zoek besturen
        return 0;
    }

    /**
     * zoekt naar scholen op basis van een aantal zoekvelden
     * @param naam (optioneel) zoekveld voor schoolnaam
     * @param denominatie (optioneel) zoekveld voor denominatie
     * @param woonplaats (optioneel) zoekveld voor woonplaats
     * @param soort (verplicht voor primair || voortgezet || speciaal) zoekveld voor soort school
     * @return geeft aantal records terug
     */
    public int zoekScholen(String naam, String denominatie, String woonplaats, String soort) {
        // Only the number of matches from zoekScholenArray is returned.
        ArrayList<BaseObject> scholen = zoekScholenArray(naam, denominatie, woonplaats, soort);
        return scholen.size();
    }

    /**
     * zoekt naar scholen op basis van een aantal zoekvelden
     * @param naam (optioneel) zoekveld voor schoolnaam
     * @param denominatie (optioneel) zoekveld voor denominatie
     * @param woonplaats (optioneel) zoekveld voor woonplaats
     * @param soort (verplicht voor primair || voortgezet || speciaal) zoekveld voor soort school
     * @return geeft de id's van de gevonden scholen kommagescheiden terug
     */
    public String zoekScholenMetIdsReturn(String naam, String denominatie, String woonplaats, String soort) {
        String strIds = "";
        ArrayList<BaseObject> scholen = zoekScholenArray(naam, denominatie, woonplaats, soort);
        // Joins the ids with commas; for example, ids 4, 9 and 12 give "4,9,12", and no matches
        // give "".
        for (BaseObject item : scholen) {
            if (!strIds.equals("")) {
                strIds = strIds + ",";
            }
            strIds = strIds + item.getID();
        }
        return strIds;
    }

    /**
     * Geeft een lijst met de gekozen scholen kommagescheiden terug
     * @return Geeft een string met de Id's van de gekozen scholen
     */
    private String getGekozenScholenKommaGescheiden(){
        // Null entries are skipped, and a comma goes in only once text exists, so ids 3 and 5 give
        // "3,5" and an empty list gives "".
        StringBuilder retval = new StringBuilder();

        for (BaseObject school : gekozenScholen) {
            if (school!=null){
                if (!retval.toString().equals("")) {
                    retval.append(",");
                }
                retval.append(school.getID());
            }
        }
        return retval.toString();
    }

    /**
     * Haalt de scholen op uit de database
     */
    private void haalGekozenScholenOp(){
        // Reads the first row of the gekozenScholen table, which holds the comma-separated chosen
        // ids and the active school id; the code expects that row to exist.
        Cursor cursor = SchoolPraatModel.executeQuery("SELECT gekozenScholen, gekozenSchool FROM gekozenScholen");
        cursor.moveToFirst();
        String strGekozenScholen = cursor.getString(0);
        int strGekozenSchool = cursor.getInt(1);
        cursor.close();

        // Ids with no loaded school are skipped, so a school dropped since the last save leaves
        // the list.
        if (!strGekozenScholen.equals("")){
            String[] arrGekozenScholen = strGekozenScholen.split(",");

            if (arrGekozenScholen.length >0) {
                for (String s : arrGekozenScholen) {
                    BaseObject school = getObjectByID(Integer.decode(s));
                    if (school != null) {
                        gekozenScholen.add(school);
                    }
                }
            }
        }

        // A stored 0 means no active school, which is what slaGekozenScholenOp writes unless
        // exactly one school is chosen.
        if (strGekozenSchool>0){
            actieveSchool = (School) getObjectByID(strGekozenSchool);
        }
    }

    /**
     * removes all the data of one school
     * @param school the school who needs to get deleted
     */
    private void removeSchoolData(School school){
        if (school != null) {
            // Empties each per-school handler that Factory returns for this veldid, then logs both
            // roles out and saves the school.
            Factory. getAgendaHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getInformatieHSHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getMediaAlbumHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getMenuHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getNieuwsHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getPushBerichtenHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getPushGroepenHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getTeamHandlerInstance(school.getVeldid()).removeAllObjects();
            Factory.getVacaturesHandlerInstance(school.getVeldid()).removeAllObjects();

            school.setIsIngelogdDocent(false);
            school.setIsIngelogdOuder(false);
            school.saveDataToDatabaseForced();

            // The list removal and the clearing of the active school are followed by a save, so
            // the database row matches memory.
            if (gekozenScholen != null) {
                gekozenScholen.remove(school);
                if (actieveSchool != null){
                    if (actieveSchool.getID() == school.getID()){
                        actieveSchool = null;
                    }
                }
                slaGekozenScholenOp();
            }
        }
    }

    /**
     * Slaat de gekozen scholen op in de database
     */
    private void slaGekozenScholenOp(){
        // The active school is stored only when exactly one school is chosen; with zero or several
        // chosen, 0 is written, so no school is active after a restart. For example, one chosen
        // school that is active with veldid 15 writes gekozenSchool=15.
        Cursor cursor = SchoolPraatModel.executeQuery("UPDATE gekozenScholen SET gekozenScholen='"+getGekozenScholenKommaGescheiden()+"', gekozenSchool="+((actieveSchool!=null && gekozenScholen.size()==1)? actieveSchool.getVeldid() : 0));

        // The cursor is closed only when one is returned.
        if (cursor != null){
            cursor.close();
        }
    }
    /**
     *Updates all the push settings for the gekozenScholen
     */
    private void updatePushgekozenScholen(){
        SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
        if (sharedPreferences != null) {
            String instanceId = sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");
            // Without a push registration id nothing is sent.
            if (!instanceId.isEmpty()){
                HashMap<String, Object> data = new HashMap<>(3);
                // Sends all chosen ids as one comma-separated string with action "50d".
                data.put("gekozen_scholen", getGekozenScholenKommaGescheiden());
                data.put("os", "android");
                data.put("deviceid", instanceId);
                CallCollector.addAction("50d", data);
            }

        }
    }

    /**
     * Zoekt de scholen die opgeven zijn
     * @param naam de naam van de school
     * @param denominatie de denominatie van de school
     * @param woonplaats de plaats waar de school staat
     * @param soort het soorttype
     * @return een lijst met BaseObjects !!! De aanroeper moet zelf casten naar School
     */
    private ArrayList<BaseObject> zoekScholenArray(String naam, String denominatie, String woonplaats, String soort) {
        ArrayList<BaseObject> retval = new ArrayList<>();
        // Casts each held object to School and considers only schools whose soort equals the given
        // soort, so a null soort gives an empty result.
        for (BaseObject item : objects.values()) {
            School o = (School) item;
            if (soort != null && soort.equals(o.getSoort())) {
                boolean match =true;
                // A null or empty naam or woonplaats, or a denominatie equal to "Denominatie",
                // leaves that filter off; each active filter must match through
                // containsCaseInsensitive, and all active filters must hold.
                if (naam != null && !naam.equals("")) {
                    match = SchoolPraatModel.containsCaseInsensitive(o.getNaam(), naam);
                }
                if (denominatie != null && !denominatie.equals("Denominatie")) {
                    match = match && SchoolPraatModel.containsCaseInsensitive(o.getDenominatie(), denominatie);
                }
                if (woonplaats != null && !woonplaats.equals("")) {
                    match = match && SchoolPraatModel.containsCaseInsensitive(o.getWoonplaats(), woonplaats);
                }
                if (match){
                    retval.add(o);
                }
            }
        }

        return retval;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
