package com.elrerel.schoolpraatayundo.fragments.actieveSchool.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

/**
 * Login form for an active school; starts the login through scholenAccountsHandler and waits for
 * two OAUTH_LOGIN reports.
 */
public class Inloggen extends SchoolPraatFragment {

    // ############### Members ###############

    // Properties
    private View inloggen, accountAanmaken, wachtwoordVergeten;
    private EditText email, wachtwoord;
    /**
     * Counts OAUTH_LOGIN reports; reset to 0 on failure or missing connection so the next attempt
     * again needs two.
     */
    private int aantalKeerOntvangen;

    // Listeners
    private View.OnClickListener inloggenClickListener = view -> {
        checkInvoer();
    };

    private View.OnClickListener accountAanmakenClickListener = view -> {

        // Keyboard sluiten
        SchoolPraatModel.closeOnScreenKeyboard();

        // Nieuwe fragment laden
        nextFragment(getArgumentsForNextFragment(), Aanmaken.class);
    };

    private View.OnClickListener wachtwoordVergetenClickListener = view -> {

        // Nieuwe fragment laden
        nextFragment(getArgumentsForNextFragment(), WachtwoordVergeten.class);
    };

    // ---------- Handler ----------

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String action, String result, boolean success, Object data) {

            // Inloggen OAuth login naar data server
            if ( action.equals("OAUTH_LOGIN") )
            {
                // Each of the two handlers reports once per login attempt, bringing the count to
                // two.
                aantalKeerOntvangen++;

                // Controleren of beide Handlers de twee acties hebben ontvangen, alleen dan heeft
                // de gebruiker daadwerkelijk ingellogd
                if ( aantalKeerOntvangen == 2 )
                {
                    // On success the counter is not reset because the fragment is left.
                    if ( success )
                    {
                        // Inloggen gelukt, terug naar de vorige fragment
                        backActionOnFragmentHandlerThreadSafe();
                    }
                    else
                    {
                        // Inloggen niet gelukt, opnieuw een actie uitvoeren moet mogelijk zijn
                        isCallActive = false;

                        // Teller opnieuw beginnen voor een volgende poging
                        aantalKeerOntvangen = 0;

                        // Only this exact result string gets its own message; every other failure
                        // is reported as a wrong email and password pair.
                        if ( result.equals("NOTIFICATION_EMAILADRES_NIET_OP_WHITELIST") )
                        {
                            // E-mailadres staat niet op de whitelist, melding geven aan de gebruiker
                            SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(44);
                        }
                        else
                        {
                            // Combinatie van Email + Wachtwoord komt niet overeen als account
                            SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(17);
                        }
                    }
                }

            }

        }

        @Override
        public void noInternetConnection(String action) {
            if ( action.equals("OAUTH_LOGIN") )
            {
                // Zorgen dat de gebruiker opnieuw een actie kan uitvoeren
                aantalKeerOntvangen = 0;
                // Unlike Aanmaken, a lost connection keeps the user on this screen with the form
                // usable again.
                isCallActive = false;
            }
        }

    };

    // ############### Lifecycle ###############

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding
        if ( rootView != null  )
        {
            inloggen = findViewById(R.id.fragmentActieveSchoolAccountInloggenButtonInloggen);
            accountAanmaken = findViewById(R.id.fragmentActieveSchoolAccountInloggenButtonAccountAanmaken);
            wachtwoordVergeten = findViewById(R.id.fragmentActieveSchoolAccountInloggenTextViewWachtwoordVergeten);
            email = (EditText) findViewById(R.id.fragmentActieveSchoolAccountInloggenEditTextEmailadres);
            wachtwoord = (EditText) findViewById(R.id.fragmentActieveSchoolAccountInloggenEditTextWachtwoord);
        }

        // School actief
        if ( school != null )
        {
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_account_inloggen, inflater, container);
    }

    @Override
    public void onDestroyView() {

        // Listeners - Handlers
        if ( scholenAccountsHandler != null )
        {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        // Handlers zelf
        if ( oAuthHandler != null )
        {
            oAuthHandler.removeHandlerListener(handlerListener);
        }


        inloggen = null;
        accountAanmaken = null;
        wachtwoordVergeten = null;
        email = null;
        wachtwoord = null;

        // Listeners
        inloggenClickListener = null;
        accountAanmakenClickListener = null;
        wachtwoordVergetenClickListener = null;
        handlerListener = null;

        super.onDestroyView();
    }

    // ########### SchoolpraatServiceFragment - Basic functions ###########

    @Override
    public void updateFragmentData() {
        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {

        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    // ########### Functions ###########

    private void checkInvoer ()
    {
        SchoolPraatModel.closeOnScreenKeyboard();

        // A missing scholenAccountsHandler makes the tap do nothing, since login is started
        // through it.
        if ( !isCallActive && email != null && wachtwoord != null && scholenAccountsHandler != null )
        {
            // isCallActive op true, de gebruiker mag nu niet opnieuw een actie uitvoeren
            isCallActive = true;

            StringBuilder stringBuilderFrogottenFields = new StringBuilder(50);
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(email,R.string.e_mailadres));
            stringBuilderFrogottenFields.append(SchoolPraatModel.checkEditTextIfItHasAValue(wachtwoord, R.string.wachtwoord));

            // Alle velden ingevuld, inloggen starten
            if ( stringBuilderFrogottenFields.length() == 0 ) {

                // isCallActive stays true until a handler reports back, so repeated taps are
                // ignored in the meantime.
                scholenAccountsHandler.startLogin(email.getText().toString(), wachtwoord.getText().toString());

            }
            else
            {
                // isCallActive op false na het bericht, hierdoor kan de gebruik nieuwe gegevens
                // gebruik en de actie opnieuw uitvoeren
                isCallActive = false;

                // Niet alle velden zijn ingevuld, er wordt een popup window getoond om dit te melden
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(stringBuilderFrogottenFields.toString());
            }

        }

    }

    private void setData ()
    {
        // Titel & text
        setTextAndTitle(22, R.id.fragmentActieveSchoolAccountInloggenTextViewTitle, R.id.fragmentActieveSchoolAccountInloggenTextViewText);
    }

    /**
     * The handler listener is set on both handlers so that each of the two OAUTH_LOGIN reports
     * reaches this fragment.
     */
    private void setListeners()
    {
        // Listeners - Views
        setOnClickListener(inloggen, inloggenClickListener);
        setOnClickListener(accountAanmaken, accountAanmakenClickListener);
        setOnClickListener(wachtwoordVergeten, wachtwoordVergetenClickListener);

        // Listeners - Handlers
        if ( scholenAccountsHandler != null )
        {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }

        // Handlers zelf
        if ( oAuthHandler != null )
        {
            oAuthHandler.setHandlerListener(handlerListener);
        }

    }

}
