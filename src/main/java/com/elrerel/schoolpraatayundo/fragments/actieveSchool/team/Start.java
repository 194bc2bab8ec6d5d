/*
 * Shows the active school's team as a grid and opens Details for the member that is tapped. After
 * the activity is created it binds the grid, setData builds the handler and a TeamAdapter filled
 * from the handler's sorted list, and setListeners attaches the click listener. A tap passes the
 * menu id and the team id to nextFragment. onDestroyView lets the adapter release its resources,
 * detaches the listener and drops the references, while updateFragmentData asks the handler to
 * fetch the team again.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.team;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Team;
import com.elrerel.schoolpraatayundo.handlers.TeamHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;

public class Start extends SchoolPraatFragment {
    private TeamAdapter teamAdapter;
    private GridView gridView;
    private TeamHandler teamHandler;

    /**
     * A tap is ignored when the adapter is gone, no menu is set or the item at that position is
     * null.
     */
    private AdapterView.OnItemClickListener teamItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (teamAdapter != null) {
                if (menu != null) {
                    Team  team = (Team) teamAdapter.getItem(position);

                    if (team != null) {
                        // The capacity of 2 matches the two keys below; Details reads "teamid" and
                        // falls back to 0 if it is absent.
                        Bundle bundle = new Bundle(2);
                        bundle.putInt("menuid", menu.getID());
                        bundle.putInt("teamid", team.getID());
                        nextFragment(bundle, Details.class);
                    }
                }
            }
        }
    };

    // verplichte lege constructor
    public Start() {
    }

    // koppel de views en zet de data zodra de activity is aangemaakt
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            gridView = (GridView) findViewById(R.id.fragmentActieveSchoolTeamGridView);
        }

        // The data is set before the listener is attached, and both steps skip their grid work
        // when no grid view was found.
        setData();
        setListeners();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_team_start, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // laat de adapter zijn resources vrijgeven
        if (teamAdapter != null) {
            // For a TeamAdapter this drops its placeholder drawable before the adapter itself is
            // discarded.
            teamAdapter.viewHasBeenDestroyed();
            teamAdapter = null;
        }

        if (gridView != null) {
            // The anonymous listener holds a reference to this fragment, so it is detached before
            // the grid reference is dropped.
            gridView.setOnItemClickListener(null);
        }
        gridView = null;

        teamHandler = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        if (teamHandler != null) {
            teamHandler.haalTeamOp();
        }

        super.updateFragmentData();
    }

    private void setData() {
        // Without a school, no handler or adapter is created, so taps and refreshes do nothing.
        if (school != null) {
            // creëer de data handler
            teamHandler = Factory.getTeamHandlerInstance(school.getID());

            teamAdapter = new TeamAdapter();
            // zet de handler als data handler van de adapter
            teamAdapter.setBaseHandlerDataChangedListener(teamHandler);
            // zet de dataset expliciet voor de data teamAdapter
            teamAdapter.setObjects(teamHandler.getAllObjectsSortedCloned());

            if (gridView != null) {
                gridView.setAdapter(teamAdapter);
            }
        }
    }

    private void setListeners() {
        if (gridView != null) {
            gridView.setOnItemClickListener(teamItemClickListener);
        }
     }
}
