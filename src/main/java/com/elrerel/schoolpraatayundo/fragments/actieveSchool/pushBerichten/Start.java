package com.elrerel.schoolpraatayundo.fragments.actieveSchool.pushBerichten;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.handlers.PushBerichtenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

/**
 * Fragment listing the push messages of the active school.
 */
public class Start extends SchoolPraatFragment {
    private PushBerichtenAdapter adapter;
    private ListView listView;
    private PushBerichtenHandler pushBerichtenHandler;

    // verplichte lege constructor
    public Start() {
    }

    // koppel de views en zet de data zodra de activity is aangemaakt
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a root view the list stays null; setData still builds the adapter but cannot
        // attach it.
        if (rootView != null) {
            listView = (ListView) findViewById(R.id.fragmentActieveSchoolStandaardListView);
        }

        // Without a school no handler is created, so later refreshes through updateFragmentData do
        // nothing.
        if (school != null) {
            setData();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_standaard_listview, inflater, container);
    }

    // zet hier alle lokale variabelen op null die niet meer nodig zijn
    @Override
    public void onDestroyView() {
        listView = null;
        pushBerichtenHandler = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        // Refreshing is possible only after setData has created the handler.
        if (pushBerichtenHandler != null) pushBerichtenHandler.haalPushBerichtenOp();

        super.updateFragmentData();
    }

    private void setData() {
        // creëer de handler voor de push berichten dataset
        pushBerichtenHandler = Factory.getPushBerichtenHandlerInstance(school.getID());

        // The handler is registered as listener before the dataset is set, so the adapter follows
        // later changes to that data.
        adapter = new PushBerichtenAdapter();
        // zet de handler als data handler van de adapter
        adapter.setBaseHandlerDataChangedListener(pushBerichtenHandler);
        // zet de dataset expliciet voor de data adapter
        adapter.setObjects(pushBerichtenHandler.getAllRelevanteObjecten());

        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }
}
