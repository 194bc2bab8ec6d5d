/*
 * Loading screen for a chosen school: it resolves the school, asks twelve handlers to fetch their
 * data and then opens SchoolActivity. onActivityCreated runs setData, setListeners, setLaadScherm
 * and getDataVanDeServer in that order, since the later steps use the handlers, counters and
 * listener made in setData. Every handler result raises succesvolGeladen or mislukt, and
 * checkVoortgangLaden acts when the two add up to 12. The delayed runnable, the notice's click
 * handler and checkVoortgangLaden all call allesSuccesvolBinnen. It starts the activity at most
 * once, and only after the one-second runnable has run and the photo notice has been accepted.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.handlers.AgendaHandler;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtHandler;
import com.elrerel.schoolpraatayundo.handlers.GroepNiveauHandler;
import com.elrerel.schoolpraatayundo.handlers.InformatieHSHandler;
import com.elrerel.schoolpraatayundo.handlers.MediaAlbumHandler;
import com.elrerel.schoolpraatayundo.handlers.MenuHandler;
import com.elrerel.schoolpraatayundo.handlers.NieuwsHandler;
import com.elrerel.schoolpraatayundo.handlers.PushBerichtenHandler;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.handlers.TeamHandler;
import com.elrerel.schoolpraatayundo.handlers.VacaturesHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DataOphalenGekozenSchool extends SchoolPraatFragment {

    /**
     * Resolved in setData; this private field hides the school field inherited from
     * SchoolPraatFragment inside this class, as menu below hides the inherited menu.
     */
    private School school;
    private SharedPreferences sharedPreferences;

    /**
     * Handler callbacks split by result; checkVoortgangLaden compares their sum with 12, the
     * number of handlers.
     */
    private AtomicInteger succesvolGeladen, mislukt;

    private ImageView schoolLaadScherm;
    private TextView fotoMeldingAkkoord;
    private View fotoMeldingContainer;

    private AgendaHandler agenda;
    private InformatieHSHandler informatieHS;
    private MediaAlbumHandler mediaAlbum;
    private MenuHandler menu;
    private NieuwsHandler nieuws;
    private PushGroepenHandler pushGroepen;
    private TeamHandler team;
    private VacaturesHandler vacatures;
    private SchoolHandler schoolHandler;
    private PushBerichtenHandler pushBerichtenHandler;
    private BlogBerichtHandler blogBerichtHandler;
    private GroepNiveauHandler groepNiveauHandler;

    /**
     * activityStarted stops SchoolActivity from being started twice; runnableHasRun is set only by
     * vertraagdVerderGaan. Both start as false.
     */
    private boolean activityStarted, runnableHasRun = false;

    private DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void downloadProgress(Download file, int percentage) {

        }

        @Override
        public void fileRegisterdToBeDownloaded(Download file) {

        }

        @Override
        public boolean fileDownloaded(Download file) {
            return false;
        }

        // Reacts only to the download whose identifier equals the school's introschermOnline
        // value. setLaadScherm is rerun on the UI thread because it sets the ImageView.
        @Override
        public void fileDownloadedButAlreadyHandled(Download file) {
            if(file != null && file.getIdentifier() != null && school != null){
                if(file.getIdentifier().equals(school.getIntroschermOnline())){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setLaadScherm();
                        }
                    });
                }
            }
        }
    };

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String actionIdentifier, String message, boolean success, Object object) {
            // Each callback counts once, whatever its result; a handler that reports twice is
            // counted twice, so the sum can step past 12 without ever equalling it.
            if(success){
                succesvolGeladen.incrementAndGet();
            } else {
                mislukt.incrementAndGet();
            }
            checkVoortgangLaden();
        }

        @Override
        public void noInternetConnection(String identifier) {
            // A missing connection counts as a failure, so a fully offline load still reaches 12
            // and falls through to the menu check.
            mislukt.incrementAndGet();
            checkVoortgangLaden();
        }
    };

    /**
     * Posted with a 1000 ms delay in getDataVanDeServer; the flag is set first so
     * allesSuccesvolBinnen's check passes, which holds the loading screen for at least one second.
     */
    private Runnable vertraagdVerderGaan = new Runnable() {
        @Override
        public void run() {
            runnableHasRun = true;
            allesSuccesvolBinnen();
        }
    };

    /**
     * Records acceptance of the photo notice, shows the accepted icon and then continues; if
     * sharedPreferences is null the click does nothing.
     */
    private View.OnClickListener fotoMeldingAkkoordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(sharedPreferences != null){
                sharedPreferences.edit().putBoolean("fotodeelmelding", true).apply();

                if(fotoMeldingAkkoord != null){
                    fotoMeldingAkkoord.setCompoundDrawablesWithIntrinsicBounds(ImageManager.fetchDrawableResource(R.drawable.icon_akkoord), null, null, null);
                }

                // The 500 ms delay leaves the accepted icon visible before the notice is hidden
                // and loading moves on.
                SchoolPraatModel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SchoolPraatModel.setViewInvisibleWithGone(fotoMeldingContainer);
                        allesSuccesvolBinnen();
                    }
                }, 500);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(rootView != null){
            schoolLaadScherm = (ImageView) findViewById(R.id.fragmentSchoolKeuzeDataOphalenGekozenSchoolAfbeeldingSchool);
            fotoMeldingContainer = findViewById(R.id.fotoMelding);
            fotoMeldingAkkoord = (TextView) findViewById(R.id.fotoMeldingAkkoord);
        }

        // setData must come first because it creates the handlers and counters; listeners are
        // attached before getDataVanDeServer so that no handler result is missed.
        setData();
        setListeners();
        setLaadScherm();
        getDataVanDeServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_schoolkeuze_data_ophalen_gekozen_school, inflater, container);
    }

    @Override
    public void onDestroyView() {
        //Oude listeners weghalen
        if(downloadListener != null){
            DownloadHandler.removeDownloadListener(downloadListener);
            downloadListener = null;
        }

        // A non-null agenda stands for all twelve handlers, because setData assigns them together;
        // removing the listener stops callbacks into this fragment after destroy.
        if(agenda != null){
            agenda.removeHandlerListener(handlerListener);
            informatieHS.removeHandlerListener(handlerListener);
            mediaAlbum.removeHandlerListener(handlerListener);
            menu.removeHandlerListener(handlerListener);
            nieuws.removeHandlerListener(handlerListener);
            pushGroepen.removeHandlerListener(handlerListener);
            team.removeHandlerListener(handlerListener);
            vacatures.removeHandlerListener(handlerListener);
            schoolHandler.removeHandlerListener(handlerListener);
            pushBerichtenHandler.removeHandlerListener(handlerListener);
            blogBerichtHandler.removeHandlerListener(handlerListener);
            groepNiveauHandler.removeHandlerListener(handlerListener);

            schoolHandler = null;
            agenda = null;
            informatieHS = null;
            mediaAlbum = null;
            menu = null;
            nieuws = null;
            pushGroepen = null;
            team = null;
            vacatures = null;
            pushBerichtenHandler = null;
            blogBerichtHandler = null;
            groepNiveauHandler = null;
        }
        handlerListener = null;

        school = null;

        schoolLaadScherm = null;
        sharedPreferences = null;

        fotoMeldingAkkoord = null;
        fotoMeldingContainer = null;
        fotoMeldingAkkoordClickListener = null;

        // checkVoortgangLaden checks both counters for null, so it does nothing after this point.
        succesvolGeladen = null;
        mislukt = null;

        super.onDestroyView();
    }

    /**
     * Start de activity als het is toegestaan
     */
    private void allesSuccesvolBinnen(){
        // Returns without effect until the delayed runnable has run and the notice flag is true; a
        // later call from another path can then go ahead.
        if(!activityStarted && runnableHasRun){

            if(sharedPreferences != null){

                if(sharedPreferences.getBoolean("fotodeelmelding", false)){

                    final SharedPreferences preferences = SchoolPraatModel.getSharedPreferences();
                    if(preferences != null){
                        final SharedPreferences.Editor editor = preferences.edit();
                        // Saves the current time in milliseconds under "laatste_keer_geladen" just
                        // before the activity is started.
                        editor.putLong("laatste_keer_geladen", System.currentTimeMillis());
                        editor.apply();
                    }

                    activityStarted = true;

                    // Built with the context from SchoolPraatModel, not the fragment's own
                    // context.
                    Intent intent = new Intent(SchoolPraatModel.getContext(), SchoolActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Kijkt na het laden van alle table hoeveel er successvol zijn geladen
     * Als dit er 12 zijn wordt allesSuccesvolBinnen() uitgevoerd
     * Als het er minder zijn kijkt deze fragment of het menu objecten bevat
     */
    private void checkVoortgangLaden(){
        if(succesvolGeladen != null && mislukt != null){
            // Waits until every handler has answered. Example: 12 successes and 0 failures go
            // straight on, while 11 and 1 go on only if the menu handler holds at least one
            // object; any other sum keeps waiting.
            if(succesvolGeladen.get() + mislukt.get() == 12){
                if(succesvolGeladen.get() == 12){
                    allesSuccesvolBinnen();
                } else {
                    if(menu != null){
                        if(menu.getNumberOfObject() > 0){
                            allesSuccesvolBinnen();
                        }
                    }
                }
            }
        }
    }

    private void getDataVanDeServer(){
        if( agenda != null){
            // 13 equals the number of handler calls below, since the school handler makes two of
            // them.
            CallCollector.setExecuteImmediatlyAfterNumberOfActions(13);
            schoolHandler.controleerLogin();
            schoolHandler.haalPushInstellingen();
            agenda.haalAgendaOp();
            informatieHS.haalInformatieHSOp();
            mediaAlbum.haalMediaAlbumOp();
            menu.haalMenuOp();
            nieuws.haalNieuwsOp();
            pushGroepen.haalPushGroepenOp();
            team.haalTeamOp();
            vacatures.haalVacaturesOp();
            pushBerichtenHandler.haalPushBerichtenOp();
            blogBerichtHandler.haalBlogBerichtenOp(false);
            groepNiveauHandler.haalGroepNiveausOp(false);
        }
        // Posted even when no handlers exist, so the one-second timer always starts.
        SchoolPraatModel.postDelayed(vertraagdVerderGaan, 1000);
    }

    private void setData(){
        succesvolGeladen = new AtomicInteger(0);
        mislukt = new AtomicInteger(0);

        sharedPreferences = SchoolPraatModel.getSharedPreferences();

        Bundle arguments = getArguments();

        schoolHandler = Factory.getSchoolHandlerInstance();
        // With no arguments, or no "gekozenSchool" key, the school with id 1 is used.
        if(arguments == null){
            school = (School) schoolHandler.getObjectByID(1);
        } else {
            school = (School) schoolHandler.getObjectByID(arguments.getInt("gekozenSchool", 1));
        }

        // If no school matches the id, no handlers are created and agenda stays null, so
        // listeners, fetching and cleanup all skip the handler part.
        if(school != null){

            if(sharedPreferences != null){

                HashMap<String, Object> parameters = new HashMap<>();
                parameters.put("schoolid", school.getVeldid());
                parameters.put("os", "android");
                // An empty string is sent when no push registration id has been stored.
                parameters.put("deviceid", sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                CallCollector.addAction("50", parameters);

                // A notice accepted earlier is hidden at once; fotoMeldingContainer was already
                // looked up before setData ran.
                if(sharedPreferences.getBoolean("fotodeelmelding", false)){
                    SchoolPraatModel.setViewInvisibleWithGone(fotoMeldingContainer);
                }
            }

            // Marks the school as active before the handlers below are created for it.
            schoolHandler.setActieveSchool(school);

            agenda = Factory.getAgendaHandlerInstance(school.getVeldid());
            informatieHS = Factory.getInformatieHSHandlerInstance(school.getVeldid());
            mediaAlbum = Factory.getMediaAlbumHandlerInstance(school.getVeldid());
            menu = Factory.getMenuHandlerInstance(school.getVeldid());
            nieuws = Factory.getNieuwsHandlerInstance(school.getVeldid());
            pushGroepen = Factory.getPushGroepenHandlerInstance(school.getVeldid());
            team = Factory.getTeamHandlerInstance(school.getVeldid());
            vacatures = Factory.getVacaturesHandlerInstance(school.getVeldid());
            // This handler is keyed by getID, while the others use getVeldid.
            pushBerichtenHandler = Factory.getPushBerichtenHandlerInstance(school.getID());
            blogBerichtHandler = Factory.getBlogBerichtHandler(school.getVeldid());
            groepNiveauHandler = Factory.getGroepNiveauHandler(school.getVeldid());
        }
    }

    /**
     * Kijkt of er een URL is opgehaald voor de intro scherm afbeelding
     * En downloadt deze/haalt deze op een thread op
     */
    private void setLaadScherm(){
        if(school != null){
            // A non-empty introschermApp value is loaded into the ImageView on a background
            // thread; otherwise downloads are started and the download listener calls this method
            // again.
            if (school.getIntroschermApp() != null && ! school.getIntroschermApp().equals("")){
                ImageManager.fetchBitmapThreaded(school.getIntroschermApp(), schoolLaadScherm);
            } else {
                startDownloadIntroScherm();
            }
        }
    }

    private void setListeners(){
        DownloadHandler.addDownloadListener(downloadListener);


        // agenda stands for all handlers here as well, since setData assigns them together or not
        // at all.
        if(agenda != null){
            agenda.setHandlerListener(handlerListener);
            informatieHS.setHandlerListener(handlerListener);
            mediaAlbum.setHandlerListener(handlerListener);
            menu.setHandlerListener(handlerListener);
            nieuws.setHandlerListener(handlerListener);
            pushGroepen.setHandlerListener(handlerListener);
            team.setHandlerListener(handlerListener);
            vacatures.setHandlerListener(handlerListener);
            schoolHandler.setHandlerListener(handlerListener);
            pushBerichtenHandler.setHandlerListener(handlerListener);
            blogBerichtHandler.setHandlerListener(handlerListener);
            groepNiveauHandler.setHandlerListener(handlerListener);
        }

        if(fotoMeldingAkkoord != null){
            fotoMeldingAkkoord.setOnClickListener(fotoMeldingAkkoordClickListener);
        }

        if(fotoMeldingContainer != null){
            // Returning true consumes every touch on the notice, so taps don't reach the views
            // beneath it while it is shown.
            fotoMeldingContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Downloadt de afbeelding voor de Intro scherm
     */
    private void startDownloadIntroScherm() {
        if(school != null){
            // Queues the intro, logo and placeholder downloads together.
            DownloadHandler.downloadFile( school.getDownloadIntroscherm());
            DownloadHandler.downloadFile(school.getDownloadLogo());
            DownloadHandler.downloadFile(school.getDownloadPlaceholderAfbeelding());
        }

    }
}
