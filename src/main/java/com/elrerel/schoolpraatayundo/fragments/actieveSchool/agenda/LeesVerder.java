/*
 * A detail screen for one agenda item chosen by id. `setData` reads "agendaid" from the fragment
 * arguments, gets the agenda handler for the active school and looks the item up. `setAgendaNeer`
 * then shows the image scaled to screen width, hides the title, subtitle and date when they are
 * empty, and places the description into an HTML template. `updateFragmentData` asks the handler
 * to fetch the agenda again. `setActivtyDataGoed` turns off the normal navigation and option
 * actions and passes the item's fields as social media data.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.agenda;

import android.graphics.BitmapFactory;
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
import com.elrerel.schoolpraatayundo.dataClasses.Agenda;
import com.elrerel.schoolpraatayundo.handlers.AgendaHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class LeesVerder extends SchoolPraatFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_actieveschool_agenda_lees_verder, inflater, container);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            visual = (ImageView) findViewById(R.id.VisualAgenda);
            titel = (TextView) findViewById(R.id.TitelAgenda);
            subTitel = (TextView) findViewById(R.id.SubTitelAgenda);
            datum = (TextView) findViewById(R.id.DatumAgenda);
            omschrijving = (WebView) findViewById(R.id.OmschrijvingAgenda);
        }

        // `setData` must run first because `setAgendaNeer` reads the agenda item it loads.
        setData();
        setAgendaNeer();
    }

    @Override
    public void onDestroyView() {
        visual = null;
        titel = null;
        subTitel = null;
        datum = null;
        omschrijving = null;
        agenda = null;
        agendaHandler = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        // This only asks the handler to fetch the agenda again; the views are not redrawn here.
        if (agendaHandler != null) {
            agendaHandler.haalAgendaOp();
        }

        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {
        setNormaleNavigatieActie(false);
        setNormaleOptieActie(false);

        // Without a loaded item, the no-argument variant is used instead.
        if (agenda != null) {
            setSocialMediaData(agenda.getTitel(), agenda.getOmschrijving(), agenda.getAfbeeldingApp());
        } else {
            setSocialMediaData();
        }
    }

    private ImageView visual;
    private TextView titel;
    private TextView subTitel;
    private TextView datum;
    private WebView omschrijving;

    private Agenda agenda;
    private AgendaHandler agendaHandler;

    private void setAgendaNeer() {
        if (agenda != null) {
            if (!agenda.getAfbeeldingApp().equals("")) {
                // The stored image's dimensions are used to keep its aspect ratio at full screen
                // width. For example, an 800×600 image on a 1080-wide screen gives 600 × 1080 /
                // 800 = 810. The float arithmetic avoids truncating before the division, and the
                // final cast rounds down.
                BitmapFactory.Options options = ImageManager.getBitmapImageOptions(agenda.getAfbeeldingApp());
                if (options != null) {
                    ImageManager.fetchBitmapScaledThreaded(agenda.getAfbeeldingApp(), SchoolPraatModel.getWidthOfTheScreen(), (int) (((float)options.outHeight * SchoolPraatModel.getWidthOfTheScreen()) / (float)options.outWidth), false, visual);
                }
            }

            if (titel != null) {
                titel.setText(agenda.getTitel());

                // Empty fields are set to `GONE` so they take no space in the layout.
                if (titel.getText().equals("")) {
                    SchoolPraatModel.setViewInvisibleWithGone(titel);
                }
            }
            if (subTitel != null) {
                subTitel.setText(agenda.getSubTitel());

                if (subTitel.getText().equals("")) {
                    SchoolPraatModel.setViewInvisibleWithGone(subTitel);
                }
            }
            if (datum != null) {
                datum.setText(SchoolPraatModel.getDagEnDatumVanDatumString(agenda.getDatum(), ""));

                if (datum.getText().equals("")) {
                    SchoolPraatModel.setViewInvisibleWithGone(datum);
                }
            }

            // An empty or null description becomes a non-breaking-space entity, so the
            // "#informatie#" placeholder in the raw template is always replaced with some content.
            String tekst = agenda.getOmschrijving();

            if (tekst == null || tekst.equals("")) {
                tekst = "&nbsp;";
            }

            SchoolPraatModel.setHTMLinHTMLView(R.raw.schooloverzicht, omschrijving, "#informatie#", tekst);
        }
    }

    private void setData() {
        // Without arguments, a school or a handler, `agenda` stays null and `setAgendaNeer` shows
        // nothing.
        Bundle bundel = getArguments();

        if (bundel != null) {
            if (school != null) {
                agendaHandler = Factory.getAgendaHandlerInstance(school.getVeldid());

                if (agendaHandler != null) {
                    // A missing "agendaid" key falls back to looking up id 0.
                    agenda = (Agenda)agendaHandler.getObjectByID(bundel.getInt("agendaid", 0));
                }
            }
        }
    }
}
