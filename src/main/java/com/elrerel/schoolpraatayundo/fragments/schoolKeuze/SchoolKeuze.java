/*
 * Lists every school the SchoolHandler knows so the user can pick one to add to the chosen
 * schools. setData fills the adapter with a sorted copy from the handler and starts a location
 * lookup. Once a location arrives, it goes to the handler and the list is reloaded. Tapping a
 * school makes it active, adds it to the chosen set and replaces this fragment with
 * DataOphalenGekozenSchool.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class SchoolKeuze extends SchoolPraatFragment {

    /**
     * Kept distinct from GekozenSchoolKeuze's 31247 so permissionsResult only reacts to this
     * fragment's own request.
     */
    private static final int SCHOOLKEUZE_LOCATION_REQUEST_CODE = 31246;

    private ListView listView;
    private SchoolKeuzeAdapter adapter;
    private SchoolHandler schoolHandler;

    /**
     * Passes getID() under "gekozenSchool". A null item at the tapped position leaves the screen
     * unchanged.
     */
    private AdapterView.OnItemClickListener schoolItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (adapter != null) {
                final School school = (School) adapter.getItem(position);
                if (school != null) {
                    schoolHandler.setActieveSchool(school);
                    schoolHandler.addGekozenSchool(school);
                    Bundle bundle = new Bundle();
                    bundle.putInt("gekozenSchool", school.getID());
                    nextFragmentAndRemoveSelf(bundle, DataOphalenGekozenSchool.class);
                }
            }
        }
    };

    /**
     * getLastLocation can deliver null when no location is cached, and the list then keeps its
     * first order. Otherwise the handler receives the location before a fresh sorted copy is taken
     * on the UI thread. The null checks there cover a view destroyed before the post runs.
     */
    private OnSuccessListener<Location> locationSuccessListener = location -> {
        if (location == null)
            return;
        if (schoolHandler != null) {
            schoolHandler.setLocation(location);
            runOnUiThread(() -> {
                if (adapter != null && schoolHandler != null) {
                    adapter.setObjects(schoolHandler.getAllObjectsSortedCloned());
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_schoolkeuze_schoolkeuze, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.rootView != null) {
            listView = (ListView) findViewById(R.id.fragmentSchoolkeuzeSchoolkeuzeListView);
            setData();
            setListeners();
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the fields makes a late location callback find null and change nothing.
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        listView = null;
        schoolHandler = null;
        schoolItemClickListener = null;
        locationSuccessListener = null;
        super.onDestroyView();
    }

    @Override
    protected void permissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults or a denial leaves the list in its initial order. A grant reruns
        // getCurrentLocation, which now passes the permission check.
        if (requestCode == SCHOOLKEUZE_LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getCurrentLocation();
        }
        super.permissionsResult(requestCode, permissions, grantResults);
    }

    private void getCurrentLocation() {
        if (activity == null)
            return;
        if (isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            final FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
            locationProviderClient.getLastLocation().addOnSuccessListener(locationSuccessListener);
        }
        else {
            startRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, SCHOOLKEUZE_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * The list is shown at once from the handler's current data; the location lookup may reload it
     * later.
     */
    private void setData() {
        schoolHandler = Factory.getSchoolHandlerInstance();
        adapter = new SchoolKeuzeAdapter();
        adapter.setObjects(schoolHandler.getAllObjectsSortedCloned());
        if (listView != null)
            listView.setAdapter(adapter);
        getCurrentLocation();
    }

    private void setListeners() {
        if (listView != null)
            listView.setOnItemClickListener(schoolItemClickListener);
    }
}
