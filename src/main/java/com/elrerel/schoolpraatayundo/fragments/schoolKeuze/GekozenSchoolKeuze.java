/*
 * Shows the user's chosen schools in a list and lets them open, add or remove one.
 * onActivityCreated runs setData, wires the listeners, and then queues server action "52", whose
 * reply fills per-school badge counts in GekozenSchoolKeuzeAdapter. The shared SchoolHandler holds
 * the chosen schools and the location; a successful action "51" reported to handlerListener
 * reloads the list. Once a device location is known, it is handed to the handler and the list is
 * sorted again. A pending push payload in SharedPreferences can open one school directly.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GekozenSchoolKeuze extends SchoolPraatFragment {

    /**
     * Identifies this fragment's location permission request in permissionsResult; SchoolKeuze
     * uses 31246, so each fragment reacts only to its own result.
     */
    private static final int GEKOZENSCHOOLKEUZE_LOCATION_REQUEST_CODE = 31247;

    private GekozenSchoolKeuzeAdapter adapter;
    private SchoolHandler schoolHandler;
    private ListView listView;

    /**
     * Registered on the SchoolHandler in setListeners and removed in onDestroyView. The reload is
     * posted with runOnUiThread because it changes the adapter that the list view reads.
     */
    private HandlerListener handlerListener  = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String response, boolean success, Object data) {
            // Only action "51" is handled here. On success the list is rebuilt from the handler;
            // on failure a toast is shown and the list stays as it was.
            if (action.equals("51")) {
                if (success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setGekozenScholen();
                        }
                    });
                }
                else
                    SchoolPraatModel.makeToast("Verwijderen mislukt, probeer het (later) nog maals", true);
            }
        }

        @Override
        public void noInternetConnection(String action) {

        }
    };

    private AdapterView.OnItemClickListener schoolItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null)
                gaNaarSchool((School) adapter.getItem(position));
        }
    };

    private View.OnClickListener schoolToevoegenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            nextFragment(SchoolKeuze.class);
        }
    };

    /**
     * The adapter binds this listener to each row's delete button and tags the button with that
     * row's School ID. A missing or non-Integer tag, a released handler or no activity ends the
     * click silently. Otherwise the user must confirm with "Ja" before removeSchool runs, and
     * "Annuleer" only closes the dialog.
     */
    private View.OnClickListener schoolVerwijderenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == null)
                return;
            if (view.getTag() == null || !view.getTag().getClass().equals(Integer.class))
                return;
            if (schoolHandler == null || activity == null)
                return;
            final School school = (School) schoolHandler.getObjectByID((Integer) view.getTag());
            if (school == null)
                return;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Let op!")
                    .setMessage("Weet u zeker dat u " + school.getNaam() + " wilt verwijderen?");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeSchool(school);
                }
            });
            builder.setNegativeButton("Annuleer", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * getLastLocation can deliver null when no location is cached, and then nothing changes. The
     * handler receives the location before the chosen list is fetched and sorted again on the UI
     * thread. The null checks there cover a view destroyed in between.
     */
    private OnSuccessListener<Location> locationSuccessListener = location -> {
        if (location == null)
            return;
        if (schoolHandler != null) {
            schoolHandler.setLocation(location);
            runOnUiThread(() -> {
                if (adapter != null && schoolHandler != null) {
                    ArrayList<BaseObject> currentSchools = schoolHandler.getGekozenScholen();
                    Collections.sort(currentSchools);
                    adapter.setObjects(currentSchools);
                }
            });
        }
    };

    /**
     * Receives the reply to the "52" action queued in startServerCall. Each "badgenumbers" entry
     * maps its "veldid" to its "aantal"; for example [{"veldid":7,"aantal":3}] makes the row whose
     * school has veldid 7 show badge 3. Null entries are skipped and a repeated veldid keeps the
     * later count. An empty or missing array leaves the current badges alone.
     */
    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        @Override
        public void onActionResponse(String action, String response, Object data) {
            if (action.equals("52")) {
                if (response.equals("ok")) {
                    final JSONArray badgeidArray = JSON.getJSONArrayFromData((JSONObject)data, "badgenumbers");
                    if (badgeidArray != null) {
                        final int length = badgeidArray.length();
                        if (length > 0) {
                            SparseIntArray badgeNummers = new SparseIntArray(length);
                            for (int i = 0; i < length; i++) {
                                JSONObject badgeidObject = JSON.getJSONObjectFromJSONArray(badgeidArray, i);
                                if (badgeidObject != null)
                                    badgeNummers.put(JSON.getIntFromJSONObject(badgeidObject, "veldid"), JSON.getIntFromJSONObject(badgeidObject, "aantal"));
                            }
                            if (adapter != null)
                                adapter.setBadgeNummers(badgeNummers);
                        }
                    }
                }
            }
        }

        @Override
        public void noInternetConnection() {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_schoolkeuze_gekozen_schoolkeuze, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters here. listView must exist before setData attaches the adapter, and setData
        // creates the schoolHandler that setListeners registers on. The CallCollector listener is
        // also added before the "52" action is queued.
        if (this.rootView != null) {
            listView = (ListView) findViewById(R.id.fragmentSchoolkeuzeGekozenSchoolkeuzeListView);
            setData();
            setListeners();
            startServerCall();
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are unregistered before their fields are nulled. Clearing every field makes
        // late location or UI-thread callbacks fail their null checks instead of touching a dead
        // view.
        CallCollector.removeCallCollectorListener(callCollectorListener);
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        listView = null;
        if (schoolHandler != null) {
            schoolHandler.removeHandlerListener(handlerListener);
            schoolHandler = null;
        }
        schoolItemClickListener = null;
        schoolToevoegenClickListener = null;
        schoolVerwijderenClickListener = null;
        locationSuccessListener = null;
        handlerListener = null;
        callCollectorListener = null;
        super.onDestroyView();
    }

    @Override
    protected void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults or a denial leaves the list without a location. A grant reruns
        // getCurrentLocation, which now passes the permission check.
        if (requestCode == GEKOZENSCHOOLKEUZE_LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getCurrentLocation();
        }
        super.permissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If permission is missing, this asks for coarse location, and the answer returns through
     * permissionsResult. Otherwise it reads the last known location asynchronously into
     * locationSuccessListener.
     */
    private void getCurrentLocation() {
        if (activity == null)
            return;
        if (isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
            locationProviderClient.getLastLocation().addOnSuccessListener(locationSuccessListener);
        }
        else {
            startRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, GEKOZENSCHOOLKEUZE_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * The toast appears before removeGekozenSchool is called. The list is refreshed by
     * handlerListener on a successful "51", not by this method.
     */
    private void removeSchool(School school) {
        if (school == null)
            return;
        if (schoolHandler != null) {
            SchoolPraatModel.makeToast(school.getNaam() + " wordt verwijderd", true);
            schoolHandler.removeGekozenSchool(school);
        }
    }

    /**
     * The adapter is filled before it is attached, so the list first appears already sorted. The
     * location lookup started afterwards may sort it again.
     */
    private void setData() {
        schoolHandler = Factory.getSchoolHandlerInstance();
        adapter = new GekozenSchoolKeuzeAdapter(schoolVerwijderenClickListener);
        setGekozenScholen();
        if (listView != null)
            listView.setAdapter(adapter);
        getCurrentLocation();
    }

    /**
     * Reloads and sorts the chosen schools into the adapter, then looks for a push payload.
     * Navigation happens only when both KEY_PUSH_MESSAGE and KEY_PUSH_DATA exist, the data has a
     * "module" key, and "data"."schoolid" is above zero. That ID is matched against each school's
     * getVeldid: schoolid 12 opens the chosen school with veldid 12, while a missing schoolid
     * stays 0 and opens nothing.
     */
    private void setGekozenScholen() {
        if (adapter == null)
            return;
        ArrayList<BaseObject> scholen = schoolHandler.getGekozenScholen();
        SchoolPraatModel.log("scholen: " + scholen);
        SchoolPraatModel.log("scholen.size(): " + scholen.size());
        Collections.sort(scholen);
        adapter.setObjects(scholen);
        SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
        if (sharedPreferences != null && sharedPreferences.contains("KEY_PUSH_MESSAGE") && sharedPreferences.contains("KEY_PUSH_DATA")) {
            JSONObject data = JSON.getJSONObjectFromString(sharedPreferences.getString("KEY_PUSH_DATA", ""));
            if (JSON.hasKey(data, "module")) {
                int schoolID = 0;
                if (JSON.hasKey(data, "data")) {
                    JSONObject schoolObject = JSON.getJSONObjectFromData(data, "data");
                    if (JSON.hasKey(schoolObject, "schoolid"))
                        schoolID = JSON.getIntFromJSONObject(schoolObject, "schoolid");
                }
                // open the school named in a pending push notification
                if (schoolID > 0) {
                    for (BaseObject baseObject : scholen) {
                        if (baseObject.getVeldid() == schoolID)
                            gaNaarSchool((School)baseObject);
                    }
                }
            }
        }
    }

    private void setListeners() {
        if (listView != null)
            listView.setOnItemClickListener(schoolItemClickListener);
        if (schoolHandler != null)
            schoolHandler.setHandlerListener(handlerListener);
        setOnClickListener(R.id.fragmentSchoolkeuzeGekozenSchoolkeuzeSchoolToevoegen, schoolToevoegenClickListener);
        CallCollector.addCallCollectorListener(callCollectorListener);
    }

    /**
     * Sends the stored push registration ID as "deviceid", or an empty string when none is stored.
     * Without SharedPreferences no request is made, so no badges appear.
     */
    private void startServerCall() {
        SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();
        if (preferences != null) {
            HashMap<String, Object> parameters = new HashMap<>(1);
            parameters.put("deviceid", preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
            CallCollector.addAction("52", parameters);
        }
    }

    /**
     * Makes the school active, adds it to the chosen set, and replaces this fragment with
     * DataOphalenGekozenSchool, passing getID() under "gekozenSchool". Badges and push matching
     * use getVeldid instead.
     */
    private void gaNaarSchool(School school) {
        if (school == null)
            return;
        if (schoolHandler != null) {
            schoolHandler.setActieveSchool(school);
            schoolHandler.addGekozenSchool(school);
            Bundle bundle = new Bundle();
            bundle.putInt("gekozenSchool", school.getID());
            nextFragmentAndRemoveSelf(bundle, DataOphalenGekozenSchool.class);
        }
    }
}
