/*
 * Collects a new account's names, e-mail, password and role, checks them, and sends a
 * CREATE_SCHOLEN_TEMP_ACCOUNT action through CallCollector. onActivityCreated binds the views and,
 * only when a school is active, sets the texts, widens the radio button padding and registers the
 * click, CallCollector and handler listeners. onDestroyView removes those registrations and clears
 * the fields. The inherited isCallActive flag is set when a submit starts and cleared on each
 * validation failure, server error or lost connection, so the form cannot be sent twice while a
 * request is pending. OAUTH_LOGIN notices from two handlers are counted, and only the second one
 * leads to navigation.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.HashMap;

public class Aanmaken extends SchoolPraatFragment {

    // ############### Properties ###############

    private View accountAanmaken, terug;
    private EditText voornaam, tussenvoegsel, achternaam, email, emailHerhaal, wachtwoord,
                     wachtwoordHerhaal;
    private String emailString, wachtwoordString;
    private RadioButton gekozenRolLeerling, gekozenRolMoeder, gekozenRolVader, gekozenRolAnders;
    /**
     * Counts OAUTH_LOGIN completions across both handlers; it is only ever incremented here, so
     * the check below fires on the second notice alone and a third or later notice does nothing.
     */
    private int aantalKeerOntvangen;

    // Listeners
    private View.OnClickListener accountAanmakenClickListener = view -> {
        checkFormulier();
    };

    // ---------- CallCollector ----------

    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        // Only CREATE_SCHOLEN_TEMP_ACCOUNT is handled; any result other than the exact string "ok"
        // is treated as a server message and shown to the user, while "ok" leaves isCallActive set
        // because the fragment is left anyway.
        @Override
        public void onActionResponse(String action, String result, Object data) {

            // Account aanmaken
            if ( action.equals("CREATE_SCHOLEN_TEMP_ACCOUNT") )
            {
                // Antwoord van de server is oke
                if ( result.equals("ok") )
                {
                    // Opgeslagen fragments verwijderen tot het fragment van het menu
                    removeStoredFragmentsUntilFirstOccurenceOfFragment(Aanmaken.this ,MainLoadFragment.getFragmentViaMenu(menu));

                    // Uitvoeren op de UI Thread
                    runOnUiThread(() -> {

                        // Terug naar de vorige fragment
                        backActionOnFragmentHandler();

                        // Popup window melden aanmelding ontvangen
                        SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(48);
                    });
                }
                else
                {
                    // isCallActive op false na het bericht van de server, hierdoor kan de gebruik
                    // nieuwe gegevens gebruik en de actie opnieuw uitvoeren
                    isCallActive = false;

                    // Toon server foutmelding in een popup window
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(result);
                }
            }
        }

        // Clears only the busy flag and shows nothing, so the user can press the button again once
        // a connection is back.
        @Override
        public void noInternetConnection() {
            isCallActive = false;
        }
    };

    // ---------- Handler ----------

    private HandlerListener handlerListener = new HandlerListener() {
        // Account aanmelden OAuth login inloggen. Netwerk melding ontvangen
        @Override
        public void onActionCompleted(String action, String result, boolean success, Object data) {

            // Controleren of netwwerk melding voor het OAuth inloggen is ontvangen
            if ( action.equals("OAUTH_LOGIN") )
            {
                // The same listener is registered on both scholenAccountsHandler and oAuthHandler,
                // so one login yields two notices: the count goes 0 to 1 on the first, 1 to 2 on
                // the second, and the success flag of that second notice picks the branch.
                aantalKeerOntvangen++;

                // Controleren of beide Handlers de twee acties hebben ontvangen, alleen dan heeft
                // de gebruiker daadwerkelijk ingellogd
                if ( aantalKeerOntvangen == 2 )
                {
                    // Both branches go back; the success branch first trims the stored fragments
                    // up to the menu's fragment.
                    if ( success )
                    {
                        // Inloggen gelukt
                        // Opgeslagen fragments verwijderen tot het fragment van het menu
                        removeStoredFragmentsUntilFirstOccurenceOfFragment(Aanmaken.this ,MainLoadFragment.getFragmentViaMenu(menu));

                        // Terug naar vorige fragment
                        backActionOnFragmentHandlerThreadSafe();
                    }
                    else
                    {
                        // Inloggen niet gelukt, terug naar de vorige fragment
                        backActionOnFragmentHandlerThreadSafe();
                    }
                }

            }

        }

        @Override
        public void noInternetConnection(String action) {
            // A lost connection during OAUTH_LOGIN leaves the screen at once and does not touch
            // the counter.
            if ( action.equals("OAUTH_LOGIN") )
            {
                // Terug naar vorige fragment
                backActionOnFragmentHandlerThreadSafe();
            }
        }
    };

    // ############### Lifecycle ###############

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base call runs first because the inherited rootView and school are checked right
        // after it.
        super.onActivityCreated(savedInstanceState);

        // Binding
        if ( rootView != null  )
        {
            accountAanmaken = findViewById(R.id.fragmentActieveSchoolAccountAanmakenButtonAccountAanmaken);
            terug = findViewById(R.id.fragmentActieveSchoolAccountAanmakenButtonTerug);
            voornaam = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextVoornaam);
            tussenvoegsel = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextTussenvoegsel);
            achternaam = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextAchternaam);
            email = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextEmailadres);
            emailHerhaal = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextHerhaalEmailadres);
            wachtwoord = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextWachtwoord);
            wachtwoordHerhaal = (EditText) findViewById(R.id.fragmentActieveSchoolAccountAanmakenEditTextHerhaalWachtwoord);
            gekozenRolLeerling = (RadioButton) findViewById(R.id.fragmentActieveSchoolAccountAanmakenRolKeuzeLeerling);
            gekozenRolMoeder = (RadioButton) findViewById(R.id.fragmentActieveSchoolAccountAanmakenRolKeuzeMoeder);
            gekozenRolVader = (RadioButton) findViewById(R.id.fragmentActieveSchoolAccountAanmakenRolKeuzeVader);
            gekozenRolAnders = (RadioButton) findViewById(R.id.fragmentActieveSchoolAccountAanmakenRolKeuzeAnders);
        }

        // School actief
        if ( school != null )
        {
            // Without an active school nothing is registered, so the buttons have no click
            // listeners and no CallCollector or handler callbacks arrive.
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_account_aanmaken, inflater, container);
    }

    @Override
    public void onDestroyView() {

        // Listeners - Call Collector
        if ( callCollectorListener != null )
        {
            // Unregistering from CallCollector before nulling the reference stops later responses
            // from reaching this destroyed view.
            CallCollector.removeCallCollectorListener(callCollectorListener);
            callCollectorListener = null;
        }

        // Listeners - Handlers
        if ( scholenAccountsHandler != null )
        {
            // Only this fragment's listener is removed; the inherited handlers themselves stay
            // untouched.
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        // Handler zelf
        if ( oAuthHandler != null )
        {
            oAuthHandler.removeHandlerListener(handlerListener);
        }

        accountAanmaken = null;
        terug = null;
        voornaam = null;
        tussenvoegsel = null;
        achternaam = null;
        email = null;
        emailHerhaal = null;
        wachtwoord = null;
        wachtwoordHerhaal = null;
        emailString = null;
        wachtwoordString = null;
        gekozenRolLeerling = null;
        gekozenRolMoeder = null;
        gekozenRolVader = null;
        gekozenRolAnders = null;

        // Listeners
        accountAanmakenClickListener = null;
        handlerListener = null;

        super.onDestroyView();
    }

    // ########### SchoolpraatServiceFragment - Basic functions ###########

    @Override
    public void updateFragmentData() {
        // Adds nothing beyond the base behaviour.
        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {

        // This screen uses the normal navigation and option actions.
        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    // ---------- Formulier ----------

    private void checkFormulier ()
    {
        // The keyboard is closed first, even when the tap is ignored because a call is active or a
        // view is missing.
        SchoolPraatModel.closeOnScreenKeyboard();

        // Any missing view or an active call makes the tap do nothing at all, with no message.
        if ( !isCallActive && voornaam != null && tussenvoegsel != null && achternaam != null &&
             email != null && emailHerhaal != null && wachtwoord != null && wachtwoordHerhaal != null &&
             gekozenRolLeerling != null && gekozenRolMoeder != null && gekozenRolVader != null &&
             gekozenRolAnders != null )
        {
            // isCallActive op true, de gebruiker mag nu niet opnieuw een actie uitvoeren
            isCallActive = true;

            // Each problem is appended as one line, so an empty builder after all checks means the
            // form is valid; 300 is only the initial capacity.
            StringBuilder stringBuilderFrogottenFields = new StringBuilder(300);

            // tussenvoegsel is not checked, so it may be left empty and is still sent as an empty
            // string.
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(voornaam,R.string.voornaam));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(achternaam, R.string.achternaam));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(email,R.string.e_mailadres));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(emailHerhaal,R.string.herhaal_e_mailadres));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(wachtwoord,R.string.wachtwoord));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(wachtwoordHerhaal,R.string.herhaal_wachtwoord));

            // E-mailadressen controleren op geldigheid
            if ( stringBuilderFrogottenFields.length() == 0 ) {

                // Format checks run only when no field is empty, so an empty e-mail is reported
                // once as missing and not also as invalid.
                if (!SchoolPraatModel.isEmailValid(email.getText().toString())) {
                    stringBuilderFrogottenFields.append("- ");
                    stringBuilderFrogottenFields.append(SchoolPraatModel.getStringFromResources(R.string.e_mailadres));
                    stringBuilderFrogottenFields.append("\n");
                }

                if (!SchoolPraatModel.isEmailValid(emailHerhaal.getText().toString())) {
                    stringBuilderFrogottenFields.append("- ");
                    stringBuilderFrogottenFields.append(SchoolPraatModel.getStringFromResources(R.string.herhaal_e_mailadres));
                    stringBuilderFrogottenFields.append("\n");
                }

            }

            // Controleren of er een Rol is gekozen
            String gekozenRol = null;
            // The first checked button in this order wins: anders, leerling, moeder, vader; the
            // lowercase word is what is sent as "rol".
            if ( gekozenRolAnders.isChecked() ) {
                gekozenRol = "anders";
            }
            else if ( gekozenRolLeerling.isChecked() ) {
                gekozenRol = "leerling";
            }
            else if ( gekozenRolMoeder.isChecked() ) {
                gekozenRol = "moeder";
            }
            else if ( gekozenRolVader.isChecked() ) {
                gekozenRol = "vader";
            }

            // With no role chosen, a relatie line is added, so the form fails even if every text
            // field is fine.
            if ( gekozenRol == null ) {
                stringBuilderFrogottenFields.append("- ");
                stringBuilderFrogottenFields.append(SchoolPraatModel.getStringFromResources(R.string.relatie));
                stringBuilderFrogottenFields.append("\n");
            }

            // Alle velden goed ingevuld
            if ( stringBuilderFrogottenFields.length() == 0 ) {

                // Controleren of de e-mailadressen met elkaar overeenkomen
                if (!email.getText().toString().equals(emailHerhaal.getText().toString())) {

                    // isCallActive op false na het bericht, hierdoor kan de gebruik nieuwe gegevens
                    // gebruik en de actie opnieuw uitvoeren
                    isCallActive = false;

                    // E-mailadressen komen niet met elkaar overeen
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(18);

                }
                else if ( !wachtwoord.getText().toString().equals(wachtwoordHerhaal.getText().toString()) ) {

                    // isCallActive op false na het bericht, hierdoor kan de gebruik nieuwe gegevens
                    // gebruik en de actie opnieuw uitvoeren
                    isCallActive = false;

                    // Wachtwoorden komen niet met elkaar overeen
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(19);

                }
                else {

                    // Reached only when both e-mail fields and both password fields match exactly
                    // by String.equals; an e-mail mismatch is reported with alert 18 before the
                    // passwords are compared, and a password mismatch with alert 19.
                    emailString = email.getText().toString();
                    wachtwoordString = wachtwoord.getText().toString();

                    // Server aanroepen met de ingevoerde gegevens zodat een temp account wordt
                    // aangemaakt
                    HashMap<String, Object> data = new HashMap<>(7);

                    // Preferences data (deviceid, os)
                    SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
                    // os and deviceid are only added when preferences exist; a missing
                    // PUSH_NOTIFICATION_REGISTRATION_ID is sent as an empty string.
                    if ( sharedPreferences != null )
                    {
                        data.put("os","android");
                        data.put("deviceid", sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                    }

                    data.put("email",emailString);
                    data.put("wachtwoord", wachtwoordString);
                    data.put("voornaam", voornaam.getText().toString());
                    data.put("tussenvoegsel", tussenvoegsel.getText().toString());
                    data.put("achternaam", achternaam.getText().toString());
                    data.put("rol", gekozenRol);
                    // The school id is taken from the Factory's active school, not from this
                    // fragment's school field; after addAction, isCallActive stays set until
                    // onActionResponse or noInternetConnection reports back.
                    data.put("schoolid", Factory.getSchoolHandlerInstance().getActieveSchool().getVeldid());

                    // Call collecten
                    CallCollector.addAction("CREATE_SCHOLEN_TEMP_ACCOUNT", data);
                }

            }
            else {

                // isCallActive op false na het bericht, hierdoor kan de gebruik nieuwe gegevens
                // gebruik en de actie opnieuw uitvoeren
                isCallActive = false;

                // Niet alle velden zijn ingevuld, er wordt een popup window getoond om dit te
                // melden
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(stringBuilderFrogottenFields.toString());
            }

        }

    }

    // ---------- RadioButton ----------

    // Extra ruimte links van de RadioButtons
    private void setCheckBoxenGoed ()
    {
        if ( gekozenRolLeerling != null ) {
            // Adds the defaultPadding10dp size to the current left padding, truncated to whole
            // pixels; for example, a left padding of 12 px and a dimension of 27.5 px give 12 + 27
            // = 39 px. Each call adds it again, and setData calls this once per onActivityCreated
            // with an active school.
            gekozenRolLeerling.setPadding(gekozenRolLeerling.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenRolLeerling.getPaddingTop(), gekozenRolLeerling.getPaddingRight(), gekozenRolLeerling.getPaddingBottom());
        }

        if ( gekozenRolMoeder != null ) {
            gekozenRolMoeder.setPadding(gekozenRolMoeder.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenRolMoeder.getPaddingTop(), gekozenRolMoeder.getPaddingRight(), gekozenRolMoeder.getPaddingBottom());
        }

        if ( gekozenRolVader != null ) {
            gekozenRolVader.setPadding(gekozenRolVader.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenRolVader.getPaddingTop(), gekozenRolVader.getPaddingRight(), gekozenRolVader.getPaddingBottom());
        }

        if ( gekozenRolAnders != null ) {
            gekozenRolAnders.setPadding(gekozenRolAnders.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenRolAnders.getPaddingTop(), gekozenRolAnders.getPaddingRight(), gekozenRolAnders.getPaddingBottom());
        }
    }

    // ########### Functions ###########

    private void setData ()
    {
        // Titel & text
        setTextAndTitle(21, R.id.fragmentActieveSchoolAccountAanmakenTextViewTitle, R.id.fragmentActieveSchoolAccountAanmakenTextViewText);

        // RadioButton aanpassen
        setCheckBoxenGoed();
    }

    /**
     * Registers the same handlerListener on both handlers, which is why one login produces the two
     * OAUTH_LOGIN notices counted above.
     */
    private void setListeners ()
    {
        // Listeners - Views
        setOnClickListener(accountAanmaken, accountAanmakenClickListener);
        // terug uses the inherited back action, so it leaves without any form checks.
        setOnClickListener(terug, onClickListenerBackAction);

        // Listeners - Call Collector
        CallCollector.addCallCollectorListener(callCollectorListener);

        // Listeners - Handlers
        if ( scholenAccountsHandler != null )
        {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }

        // Handler zelf
        if ( oAuthHandler != null )
        {
            oAuthHandler.setHandlerListener(handlerListener);
        }


    }

}
