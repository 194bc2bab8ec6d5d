/*
 * Shows one team member's details: a picture, the name, the function and an HTML description. Once
 * the activity exists it binds the four views, then setData looks up the team through a
 * TeamHandler using the "teamid" argument, and then setTeamDetailsNeer fills the views. That order
 * matters because filling needs both the views and the team. updateFragmentData asks the handler
 * to fetch the team again, and onDestroyView drops every view and data reference before handing
 * over to the superclass.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.team;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.defaultClasses.Factory;
import com.elrerel.image.ImageManager;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Team;
import com.elrerel.schoolpraatayundo.handlers.TeamHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class Details extends SchoolPraatFragment {
    private ImageView visual;
    private TextView titel;
    private TextView datum;
    private WebView omschrijving;

    private TeamHandler teamHandler;
    private Team team;

    // verplichte lege constructor
    public Details() {
    }

    // koppel de views en zet de data zodra de activity is aangemaakt
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a root view, all four views stay null and each fill step below skips the views
        // it is missing.
        if (rootView != null) {
            visual = (ImageView) findViewById(R.id.VisualTeam);
            titel = (TextView) findViewById(R.id.TitelTeam);
            datum = (TextView) findViewById(R.id.DatumTeam);
            omschrijving = (WebView) findViewById(R.id.OmschrijvingTeam);
        }

        // setData must run before setTeamDetailsNeer, because the latter shows nothing while team
        // is still null.
        setData();
        setTeamDetailsNeer();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return this.createView(R.layout.fragment_actieveschool_team_details, inflater, container);
    }

    // zet hier alle lokale variabelen op null die niet meer nodig zijn
    @Override
    public void onDestroyView() {
        visual = null;
        titel = null;
        datum = null;
        omschrijving = null;

        team = null;
        teamHandler = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        // The handler exists only after setData found both arguments and a school, so otherwise
        // this refresh only reaches the superclass.
        if (teamHandler != null) {
            teamHandler.haalTeamOp();
        }

        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {
        // geen normale navigatie actie in de navigatie balk
        setNormaleNavigatieActie(false);
        // wel normale optie actie in de navigatie balk
        setNormaleOptieActie(true);
    }

    /********************
     * private helper functies
     *********************/
    private void setData() {
        Bundle extras =  getArguments();
        // With no arguments or no school, teamHandler and team stay null and the screen stays
        // empty.
        if (extras != null && school != null) {
            teamHandler = Factory.getTeamHandlerInstance(school.getVeldid());
            // A missing "teamid" argument becomes 0, and if getObjectByID returns null for that id
            // the details stay unfilled.
            team = (Team)teamHandler.getObjectByID(extras.getInt("teamid", 0));
        }
    }

    private void setTeamDetailsNeer() {
        if (team != null) {
            // vul de afbeelding
            if (visual != null) {
                // The image view's old drawables are unbound before a new image is set.
                SchoolPraatModel.unbindDrawables(visual);
                // An empty app-image path clears the picture; any other path goes to
                // ImageManager.fetchBitmap and the resulting bitmap is shown.
                if (team.getAfbeeldingApp().equals(""))
                    visual.setImageDrawable(null);
                else visual.setImageBitmap(ImageManager.fetchBitmap(team.getAfbeeldingApp()));
            }

            if (titel != null) {
                titel.setText(team.getNaam());

                // An empty name collapses the title with gone, so it takes no space in the layout;
                // otherwise the view is made visible.
                if (titel.getText().equals("")) {
                    SchoolPraatModel.setViewInvisibleWithGone(titel);
                } else {
                    SchoolPraatModel.setViewVisible(titel);
                }
            }

            if (datum != null) {
                datum.setText(team.getFunctie());

                // The function text is shown in the date view and follows the same rule: empty
                // collapses it, non-empty shows it.
                if (datum.getText().equals("")) {
                    SchoolPraatModel.setViewInvisibleWithGone(datum);
                } else {
                    SchoolPraatModel.setViewVisible(datum);
                }
            }

            String detail = team.getOmschrijving();
            // A null or empty description becomes a non-breaking space entity, so the
            // "#informatie#" marker in the raw HTML template always gets a non-empty value.
            if (detail == null || detail.equals("")) detail = "&nbsp;";
            SchoolPraatModel.setHTMLinHTMLView(R.raw.schooloverzicht, omschrijving, "#informatie#", detail);
        }
    }
}
