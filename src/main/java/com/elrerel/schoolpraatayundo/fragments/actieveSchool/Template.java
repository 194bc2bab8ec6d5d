/*
 * Skeleton fragment: it inflates the agenda start layout and, only when a school is set, runs
 * setData, setListeners and startCalls in that order, all with empty bodies. updateFragmentData
 * reruns startCalls before calling super.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Template extends SchoolPraatFragment{

    public Template(){
        super();
    }

    @Override
    protected void setActivtyDataGoed() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView2 = rootView;

        // Without a school none of the three hooks run here, so startCalls is reached only through
        // updateFragmentData.
        if(this.school != null){

            setData();

            setListeners();//Set de listeners voor de objecten die je aanraakt

            startCalls();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_agenda_start,inflater, container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        startCalls();
        super.updateFragmentData();
    }

    private void setData(){
    }
    private void setListeners(){
    }
    private void startCalls(){
    }

}
