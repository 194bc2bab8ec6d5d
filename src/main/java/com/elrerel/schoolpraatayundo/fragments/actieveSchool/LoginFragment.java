/*
 * Shows a password screen for the active school, sends the typed password as CallCollector action
 * "200", and handles the reply in a listener that setListeners registers and onDestroyView
 * removes. A correct reply stores the password and a login flag on the school for the returned
 * login kind, and keeps the returned token in shared preferences. It then either opens the
 * fragment named in the arguments or shows a no-access dialog, depending on the menu's afgesloten
 * value. Dialogs appear only for the instance named by the static actieveLoginFragment.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginFragment extends SchoolPraatFragment {

    private ImageView verstuurKnop;
    private EditText wachtwoord;

    /**
     * This instance's hash code, recorded in setActivtyDataGoed and compared with
     * actieveLoginFragment before any dialog is shown.
     */
    private int fragmentHashCode;
    /**
     * Static, so there is one value for every LoginFragment: the hash code of the instance whose
     * setActivtyDataGoed ran last. An older instance whose reply arrives later finds a different
     * value and shows nothing.
     */
    private static int actieveLoginFragment;

    public LoginFragment() {
        super();
    }

    /*
    Vanaf hier wordt ervoor gezorgd dat als de gebruiker op login heeft geklikt, er alleen een melding wordt laten zien als deze actie daadwerkelijk echt door de gebruiker is gedaan. Dus als de gebruiker bijvoorbeeld 2 keer op inloggen klikt en de eerste poging was goed, krijgt hij niet ook nog eens de melding dat zijn inlog niet correct is
     */
    @Override
    protected void setActivtyDataGoed() {
        super.setActivtyDataGoed();
        // Both fields get the same value here, and the static one replaces whatever an earlier
        // instance stored, so from now on only this instance passes the check in inlogMislukt and
        // inlogGeluktMaarFoutVoorMenu.
        fragmentHashCode = this.hashCode();
        actieveLoginFragment = fragmentHashCode;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a root view the three views stay null; setListeners then skips the password
        // field but still registers the CallCollector listener.
        if(rootView != null) {

            TextView inlogUitleg = (TextView)findViewById(R.id.fragmentActieveSchoolInlogUitleg);
            wachtwoord = (EditText) findViewById(R.id.fragmentActieveSchoolInlogWachtwoord);
            verstuurKnop = (ImageView)findViewById(R.id.fragmentActieveSchoolInlogInloggen);
            if(inlogUitleg != null){
                Teksten tekst = (Teksten)Factory.getTekstenHandlerInstance().getObjectByID(5);
                if(tekst != null){
                    inlogUitleg.setText(tekst.getTekst());
                }
            }
        }

        // Runs after the views are looked up because it attaches listeners to them; it also
        // registers the CallCollector listener that onDestroyView removes again.
        setListeners();//Set de listeners voor de objecten die je aanraakt

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_login,inflater, container);
    }

    private View.OnClickListener inlogOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginPoging();
        }
    };

    /**
     * Kept in a field, like the key listener and text watcher below, so onDestroyView can detach
     * the same instances that were attached.
     */
    private View.OnFocusChangeListener wachtwoordOnFocusChangeListener = new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Compares the exact class, so a view whose class is a subclass of EditText does not
            // match and keeps its colours.
            if(v != null && v.getClass().equals(EditText.class)){
                if(hasFocus){
                    ((EditText) v).setTextColor(SchoolPraatModel.getColorFromResources(R.color.white));
                    ((EditText)v).setHintTextColor(SchoolPraatModel.getColorFromResources(R.color.white));
                }
                else{
                    ((EditText) v).setTextColor(SchoolPraatModel.getColorFromResources(R.color.black));
                    ((EditText)v).setHintTextColor(SchoolPraatModel.getColorFromResources(R.color.black));
                }
            }
        }
    };
    private View.OnKeyListener wachtwoordOnKeyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter-toets
            if ((keyCode == KeyEvent.KEYCODE_ENTER))  {
                if(event.getAction() == KeyEvent.ACTION_UP) {// Alleen als de gebruiker de knop heeft losgelaten wordt de code uitgevoerd
                    loginPoging();
                }
            }
            // Returns false even for Enter, so the event is not consumed and the field's own key
            // handling still runs.
            return false;
        }
    };
    private TextWatcher wachtwoordTextWatcher = new TextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
            // The send image is visible only while the field holds at least one character: typing
            // "a" shows it, and deleting back to an empty field hides it.
            if(s.length() > 0){
                SchoolPraatModel.setViewVisible(verstuurKnop);
            }
            else{
                SchoolPraatModel.setViewInvisible(verstuurKnop);
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    @Override
    public void onDestroyView() {
        if(wachtwoord != null && wachtwoordTextWatcher != null){
            // The text watcher, focus and key listeners are removed from the view. Their fields
            // stay, so a recreated view gets them again.
            wachtwoord.removeTextChangedListener(wachtwoordTextWatcher);
            wachtwoord.setOnFocusChangeListener(null);
            wachtwoord.setOnKeyListener(null);
            // Nulling the field also makes a late reply fail the wachtwoord != null check in
            // onActionResponse, so nothing is saved or shown after the view is gone.
            wachtwoord = null;
        }
        if(callCollectorListener != null){
            // Undoes the registration made in setListeners, so replies no longer reach this
            // instance once its view is destroyed.
            CallCollector.removeCallCollectorListener(callCollectorListener);
        }


        verstuurKnop = null;



        super.onDestroyView();
    }

    /*
    Hier wordt opgevangen wat er moet gebeuren als de gebruiker probeert in te loggen.
     */
    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        @Override
        public void noInternetConnection() {}

        @Override
        public void onActionResponse(String actieID, String resultaat, Object bericht) {
            // Only replies to action "200", the one loginPoging sends, with result "ok" are
            // handled; any other action ID or result is ignored, and noInternetConnection does
            // nothing.
            if(actieID.equals("200") && resultaat.equals("ok")){ // aLLes is ok
                // A reply is also dropped when isFragmentMainFocusInFragmentHandler returns false,
                // when the view is gone (wachtwoord is null) or when the field is empty, so no
                // save or dialog follows.
                if(isFragmentMainFocusInFragmentHandler() && wachtwoord != null && !wachtwoord.getText().toString().isEmpty()){ //Is dit het meest recente model? && is het wachtwoord niet leeg?
                    JSONObject bericht2 = (JSONObject)bericht;
                    // The password counts as correct only when "antwoord" equals this fixed
                    // string; any other value leads to inlogMislukt.
                    if(JSON.getStringFromJSONObject(bericht2, "antwoord").equals("21287764")){// Wachtwoord correct

                        // Without a school a correct answer changes nothing: there is no save, no
                        // navigation and no dialog.
                        if(school != null){

                            SharedPreferences sharedPref = SchoolPraatModel.getSharedPreferences();
                            SharedPreferences.Editor editor = null;
                            // With no shared preferences the editor stays null; the school still
                            // gets its password and flag, but the token is not kept.
                            if(sharedPref != null) {
                                editor = sharedPref.edit();
                            }
                            // For school veldid "12", a parent login writes its token under
                            // "tokenouder_12" and a teacher login under "tokendocent_12". Any
                            // other kind sets nothing on the school, yet the school is still saved
                            // and the access check below still runs.
                            if(JSON.getStringFromJSONObject(bericht2, "soort").equals("LOGIN_SOORT_OUDER")){
                                school.setWachtwoordOuder(wachtwoord.getText().toString());
                                school.setIngelogdOuder(true);
                                if(editor != null){
                                    editor.putString("tokenouder_" + school.getVeldid(), JSON.getStringFromJSONObject(bericht2, "token"));
                                }
                            }
                            else if(JSON.getStringFromJSONObject(bericht2, "soort").equals("LOGIN_SOORT_DOCENT")){
                                school.setWachtwoordDocent(wachtwoord.getText().toString());
                                school.setIngelogdDocent(true);
                                if(editor != null) {
                                    editor.putString("tokendocent_" + school.getVeldid(), JSON.getStringFromJSONObject(bericht2, "token"));
                                }
                            }
                            school.saveDataToDatabase();// School opslaan
                            if(editor != null){
                                editor.apply();// Slaat op de achtergrond op
                            }
                            /*
                            Nu we de data hebben opgeslagen, moet de gebruiker naar een ander fragment gaan.
                            */
                            Runnable inlogGeluktRunnable = new Runnable(){
                                @Override
                                public void run() {
                                    inlogGelukt();
                                }
                            };
                            // "Ja" needs a parent or teacher login, "Ouders" a parent login and
                            // "Docenten" a teacher login. For example, a teacher login on an
                            // "Ouders" menu matches no case and ends in the no-access dialog. Any
                            // other afgesloten value also reaches the dialog, and with no menu
                            // nothing happens.
                            if(menu != null && menu.getAfgesloten().equals("Ja") && (school.isIngelogdDocent() || school.isIngelogdOuder())) {
                                runOnUiThread(inlogGeluktRunnable);
                            }
                            else if(menu != null && menu.getAfgesloten().equals("Ouders") && school.isIngelogdOuder()) {
                                runOnUiThread(inlogGeluktRunnable);
                            }
                            else if(menu != null && menu.getAfgesloten().equals("Docenten") && school.isIngelogdDocent()) {
                                runOnUiThread(inlogGeluktRunnable);
                            }
                            else{
                                if(menu != null) {
                                    runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          inlogGeluktMaarFoutVoorMenu();
                                      }
                                    });
                                }
                            }
                        }
                    }
                    else{ // wachtwoord niet correct
                        // A wrong password ends in inlogMislukt on the UI thread, which shows its
                        // dialog only for the latest instance.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                inlogMislukt();
                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * Refreshes the menu list for this school, then opens the class named in
     * "fragmentToLoadAfterLogin", which MainLoadFragment puts in the arguments.
     */
    private void inlogGelukt(){
        if(school != null) {
            Factory.getMenuHandlerInstance(school.getID()).notifyDatasetHasChangedInMenuLijst();//Geef aan dat de menulijst nu geupdate moet worden.
        }
        Bundle arguments = getArguments();
        if(arguments != null){
            String classDieWeWillenStartenNa = (String) arguments.getString("fragmentToLoadAfterLogin");
            // A null name, or one with fewer than two characters, skips navigation and leaves the
            // login screen in place.
            if(classDieWeWillenStartenNa != null && classDieWeWillenStartenNa.length() > 1) {
                Class klasse;
                try {
                    // If Class.forName cannot resolve the name, the exception is caught below and
                    // only its stack trace is printed, with no navigation.
                    klasse = Class.forName(classDieWeWillenStartenNa);
                    if(klasse != null) {
                        // Passes the same arguments on, so the next fragment gets every extra the
                        // container put there, such as informatiehsid for a Directnaar menu.
                        nextFragmentAndRemoveSelf(getArguments(), klasse);
                    }
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void inlogGeluktMaarFoutVoorMenu(){
        if(fragmentHashCode == actieveLoginFragment) {
            /*
            1. Controleren of dit de meest recente poging was. We willen geen alerts opgooien voor oude loginpogingen.
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseModel.getActivity());
            builder.setMessage("U heeft een correct wachtwoord ingevoerd maar u heeft geen toegang tot dit gedeelte van de app").setTitle("Helaas")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void inlogMislukt(){
        if(fragmentHashCode == actieveLoginFragment) {
            /*
            1. Controleren of dit de meest recente poging was. We willen geen alerts opgooien voor oude loginpogingen.
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseModel.getActivity());
            builder.setMessage("U heeft het verkeerde wachtwoord ingevoerd").setTitle("Helaas")
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Sends the school's veldid and the typed text, with generatetokenifempty set to "j", as
     * action "200", and the reply reaches callCollectorListener. Without a school or a password
     * field no request goes out, but the keyboard is still closed.
     */
    private void loginPoging(){
        if (school != null && wachtwoord != null) {
            HashMap<String, Object> actie = new HashMap<>(3);
            actie.put("schoolid", school.getVeldid());
            actie.put("wachtwoord", wachtwoord.getText().toString());
            actie.put("generatetokenifempty", "j");
            CallCollector.addAction("200", actie);
        }
        SchoolPraatModel.closeOnScreenKeyboard();// Sluit het toetsenbord
    }
    /**
     * Attaches the focus, key and text listeners to the password field when it exists, the click
     * listener to the send image, and registers the CallCollector listener; onDestroyView removes
     * all of these except the click listener.
     */
    private void setListeners(){
        if(wachtwoord != null) {
            wachtwoord.setOnFocusChangeListener(wachtwoordOnFocusChangeListener);
            wachtwoord.setOnKeyListener(wachtwoordOnKeyListener);
            wachtwoord.addTextChangedListener(wachtwoordTextWatcher);
        }
        setOnClickListener(verstuurKnop, inlogOnClickListener);
        CallCollector.addCallCollectorListener(callCollectorListener);
    }
}
