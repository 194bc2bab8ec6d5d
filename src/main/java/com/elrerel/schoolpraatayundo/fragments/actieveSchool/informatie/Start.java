/*
 * Lists the information chapters of the current menu and opens a LeesVerder detail screen on a
 * click. setData gets the InformatieHSHandler for the school id, creates an InformatieAdapter for
 * the menu, registers it with the handler and seeds it with that menu's chapters.
 * updateFragmentData asks the handler to fetch again, and the adapter's listener then reloads the
 * list. onDestroyView lets the adapter unregister and clears the click listener.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.InformatieHS;
import com.elrerel.schoolpraatayundo.handlers.InformatieHSHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

/**
 * In dit Fragment staat een lijst met een overzicht van alle hoofdstukken
 * behorende bij het desbetreffende menu. 
 */
public class Start extends SchoolPraatFragment {
	private ListView listView;
	
	private InformatieAdapter adapter;
	private InformatieHSHandler hsHandler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (rootView != null) {
			listView = (ListView) findViewById(R.id.fragmentActieveSchoolStandaardListView);
		}

		// Without a school, neither the adapter nor the click listener is set up, so the list
		// stays empty and inert.
		if(school != null){
			setData();
			setListeners();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.createView(R.layout.fragment_actieveschool_standaard_listview, inflater, container);
		return view;
	}

	@Override
	public void onDestroyView() {
		if (adapter != null) {
			// The adapter removes its listener from the handler here, so handler updates stop
			// reaching a destroyed list.
			adapter.viewHasBeenDestroyed();
			adapter = null;
		}
		if (listView != null) {
			listView.setOnItemClickListener(null);
		}
		listView = null;
		hsHandler = null;

		super.onDestroyView();
	}
	
	@Override
	public void updateFragmentData() {
		if (hsHandler != null) {
			// A completed fetch reaches the list through the listener that the adapter registered
			// with the handler.
			hsHandler.haalInformatieHSOp();
		}
		super.updateFragmentData();
	}

	private void setData() {
		if(school != null && menu != null){
			hsHandler = Factory.getInformatieHSHandlerInstance(school.getID());
			adapter = new InformatieAdapter(menu);
			// Registering the adapter means later handler changes reload this menu's chapters. The
			// call on the next line fills the list immediately.
			adapter.setBaseHandlerDataChangedListener(hsHandler);
			adapter.setObjects(hsHandler.getAlleHoodstukkenVoorMenu(menu));
			
			if(listView != null){
				listView.setAdapter(adapter);
			}
		}
	}
	
	private void setListeners() {
		if(listView != null){
			listView.setOnItemClickListener(listViewItemClickListener);
		}
	}
	
	private AdapterView.OnItemClickListener listViewItemClickListener  = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(adapter != null && menu != null){
				InformatieHS info = (InformatieHS) adapter.getItem(position);
				
				// A chapter opens only if its title, introduction or online image is non-empty.
				// Rows with all three empty do nothing. The getters must not return null.
				if(info != null && (!info.getTitel().equals("") || !info.getInleiding().equals("") || !info.getAfbeeldingOnline().equals(""))){
					// The bundle holds two keys. LeesVerder reads "informatiehsid", and
					// "directnaarmenusoort" is absent here, so LeesVerder falls back to false.
					Bundle bundle = new Bundle(2);
					bundle.putInt("menuid", menu.getID());
					bundle.putInt("informatiehsid", info.getID());
					
					nextFragment(bundle, LeesVerder.class);
				}
			}
		}
	};
}
