/*
 * Holds the team members of one school, loaded from the database rows whose kindid is that
 * school's id and refreshed from the server by action "8". haalTeamOp registers the listener and
 * queues the request. The listener ignores responses whose kindid differs from schoolID; for
 * matching ones it adds new members, updates known ones in place and removes those missing from
 * "valideids".
 */
package com.elrerel.schoolpraatayundo.handlers;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseHandler;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.dataClasses.Team;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Beheer van Team data
 *
 */
public class TeamHandler extends BaseHandler{

    private int schoolID;

    public TeamHandler(int shoolId) {
        super();

        this.schoolID=shoolId;

        // Loads only the rows whose kindid equals the school id given to the constructor.
        loadFromDatabase(Team.class,"veldid", " WHERE kindid = "+schoolID);

        // Runs the base handler's retention cleanup right after loading.
        removeFilesThatHitTheRetentionLimit(true);

        callCollectorListener = new CallCollectorListener() {
            @Override
            public void onActionResponse(String action, String result, Object data) {
                if (action.equals("8")){
                    JSONObject jo = (JSONObject) data;
                    // The school check comes before the result check, so a failure for another
                    // school is not reported by this handler.
                    if (JSON.getIntFromJSONObject(jo,"kindid")==schoolID){
                        if (result.equals("ok")){
                            JSONArray ja = JSON.getJSONArrayFromData(jo,"team");
                            int aantal = ja.length();
                            for (int i = 0; i < aantal; i++) {
                                JSONObject joTeam=JSON.getJSONObjectFromJSONArray(ja,i);
                                // Known members are updated in place, so references that other
                                // code holds stay valid.
                                Team team = (Team) getObjectByID(JSON.getIntFromJSONObject(joTeam,"veldid"));

                                if (team == null) {
                                    team = new Team(joTeam);
                                    addObject(team);
                                }else{
                                    team.updateObjectWithJSONObject(joTeam);
                                }
                            }

                            removeObjectsWhereIDsNotInProvidedArray(JSON.getJSONArrayFromData(jo, "valideids"));

                            actionCompletedSuccesfully(action,result);
                        }else{
                            actionCompletedFailure(action,result);
                        }
                    }
                }
            }

            @Override
            public void noInternetConnection() {
                // Only action "8" is reported as failed for lack of a connection.
                actionnoInternetConnection("8");
            }
        };
    }

    /**
     * Geeft het id van de betreffende school terug
     * @return the ID of the school
     */
    public int getSchoolID() {
        return schoolID;
    }

    /**
     * Haalt nieuwe gegevens op over team
     */
    public void haalTeamOp() {
        CallCollector.addCallCollectorListener(callCollectorListener);
        HashMap<String,Object> map = new HashMap<>();
        // Sends the highest epoch of the held members together with this handler's school id.
        map.put("epochTeams",getHighestEpoch());
        map.put("schoolid",schoolID);
        CallCollector.addAction("8",map, 3.0F);
    }
}
