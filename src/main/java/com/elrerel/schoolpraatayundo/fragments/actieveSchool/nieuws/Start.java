/*
 * News list screen for the active school. Once the views exist and a school is set, setData builds
 * a NieuwsAdapter over the handler's sorted objects and links it to the handler's data changes. If
 * a push message stored an id earlier, setData opens that item directly. Tapping a news row opens
 * LeesVerder with the menu id and the news id.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;
import com.elrerel.schoolpraatayundo.handlers.NieuwsHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

import org.json.JSONObject;

public class Start extends SchoolPraatFragment {
	
	private NieuwsHandler nieuwsHandler;
	private NieuwsAdapter adapter;
	
	private ListView listView;
	
	/**
	 * Set by handlePushMessage and acted on only in setData, where it is reset to 0. An id that
	 * arrives after setData waits until the view is created again.
	 */
	private int nieuwsItemIdToLoad;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.createView(R.layout.fragment_actieveschool_standaard_listview, inflater, container);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (rootView != null) {
			listView = (ListView) findViewById(R.id.fragmentActieveSchoolStandaardListView);
		}
		
		// Without a school, neither the adapter nor the click listener is set, and the list stays
		// empty.
		if (school != null) {
			setData();
			setListeners();
		}
	}
	
	@Override
	public void onDestroyView() {
		if (listView != null) listView.setOnItemClickListener(null);
		listView = null;
		
		nieuwsHandler = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void updateFragmentData() {
		if (nieuwsHandler != null) nieuwsHandler.haalNieuwsOp();
		
		super.updateFragmentData();
	}
	
	@Override
	protected void handlePushMessage(String message, JSONObject jsonData) {
		if (jsonData != null) {
			// Only a push carrying an "id" key changes the pending id, and ids of 0 or less never
			// open an item.
			if (JSON.hasKey(jsonData, "id")) {
				nieuwsItemIdToLoad = JSON.getIntFromJSONObject(jsonData, "id");
			}
		}
	}
	
	private void gaNaarNieuwsItem(Nieuws nieuwsItem) {
		if (nieuwsItem != null) {
			// The "nieuwsid" key matches what LeesVerder.setData reads.
			Bundle args = new Bundle(2);
			args.putInt("menuid", menu.getID());
			args.putInt("nieuwsid", nieuwsItem.getID());
			nextFragment(args, LeesVerder.class);
		}
	}
	
	private void setData() {
		nieuwsHandler = Factory.getNieuwsHandlerInstance(school.getID());
		
		adapter = new NieuwsAdapter();
		adapter.setBaseHandlerDataChangedListener(nieuwsHandler);
		adapter.setObjects(nieuwsHandler.getAllObjectsSortedCloned());
		if (listView != null) listView.setAdapter(adapter);
		
		if (nieuwsItemIdToLoad > 0) {
			// An id that is not found gives null, which gaNaarNieuwsItem ignores. The pending id
			// is still cleared.
			gaNaarNieuwsItem((Nieuws) nieuwsHandler.getObjectByID(nieuwsItemIdToLoad));
			nieuwsItemIdToLoad = 0;
		}
	}
	
	private void setListeners() {
		if (listView != null) listView.setOnItemClickListener(listViewItemClickListener);
	}
	
	private AdapterView.OnItemClickListener listViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps are ignored until both the adapter and the menu exist.
			if (adapter != null && menu != null) {
				BaseObject item = adapter.getItem(position);
				
				if (item != null) {
					// Only exact Nieuws rows open the detail screen. The "load more" row is
					// ignored here.
					if (item.getClass().equals(Nieuws.class)) {
						gaNaarNieuwsItem((Nieuws) item);
					}
				}
			}
		}
	};
}
