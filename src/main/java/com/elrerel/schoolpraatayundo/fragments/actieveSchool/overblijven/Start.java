package com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

/**
 * Entry screen of the lunch-break module. It asks the server whether the account is complete, then
 * opens either the WebView or the form that fills in the account.
 */
public class Start extends SchoolPraatFragmentOAuth {

    // Start van de declaraties van de velden.
    // region Velden.

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void noInternetConnection(final String action) {
            // The constant is compared first, so a null action simply does not match. The popup
            // only appears while this fragment has focus, which keeps a background fragment from
            // showing it.
            if ("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE".equals(action)) {
                if (isFragmentMainFocusInFragmentHandler()) {
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(30, noInternetPopupClickListener);
                }
            }
        }

        @Override
        public void onActionCompleted(final String action, final String message, final boolean success, final Object data) {
            // Navigation runs on the UI thread because this callback can arrive on another thread.
            if (action.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE")) {
                if (success) {
                    runOnUiThread(() -> {
                        nextFragment(Start.this.getArgumentsForNextFragment(), WebView.class);
                    });
                }
                else if (message.equals("nok")) {
                    runOnUiThread(() -> {
                        nextFragment(Start.this.getArgumentsForNextFragment(), AccountAanvullenOfBijwerken.class);
                    });
                }
                else {
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }
    };

    /**
     * Confirming the no-internet popup starts the checks again.
     */
    private final DialogInterface.OnClickListener noInternetPopupClickListener = (dialog, which) -> {
        startCalls();
    };
    // endregion Velden.
    // Einde van de declaraties van de velden.

    // Start van de overschreven standaard methodes.
    // region Overschreven standaard methodes.

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Als school NIET null is, dan data vullen en listeners toewijzen.
        if (school != null) {
            setData();
            setListeners();
            startCalls();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout opblazen en teruggeven.
        return super.createView(R.layout.fragment_actieveschool_overblijven_start, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // The handler reference is not cleared because it comes from the parent and may be shared.
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }
        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        // Each refresh runs the account check again, so a completed account leads on to the
        // WebView.
        startCalls();
        super.updateFragmentData();
    }
    // endregion Overschreven standaard methodes.
    // Einde van de overschreven standaard methodes.

    // Start van de package methodes.
    // region Package methodes.

    /**
     * Voor de geerfde navigatie en logo de waarden instellen.
     */
    @Override
    protected void setActivtyDataGoed() {
        // Navigatiebalk terug operatie goedzetten.
        setNormaleNavigatieActie(true);

        // Navigatiebalk exit-switch goedzetten.
        setNormaleOptieActie(true);
    }

    /**
     *  Is de gebruiker niet ingelogd, naar Inloggen navigeren.
     */
    @Override
    protected void shouldForceLogout() {
        // Navigeer naar Inloggen.
        nextFragment(getArgumentsForNextFragment(), Inloggen.class);
    }
    // endregion Package methodes.
    // Einde van de package methodes.

    // Start van de private methodes.
    // region Private methodes.

    /**
     *  Gegevens in de Elementen zetten.
     */
    private void setData() {
        if (oAuthHandler != null) {
            // A user who is not logged in, or missing account or school data, is sent to Inloggen
            // instead of waiting for a check that needs those.
            if (oAuthHandler.isLoggedIn() && scholenAccounts != null && school != null) {
                SchoolPraatModel.setViewVisible(R.id.fragmentActiveschoolOverblijvenStartTextView);
            }
            else {
                // Navigeer naar Inloggen.
                nextFragment(getArgumentsForNextFragment(), Inloggen.class);
            }
        }
    }

    /**
     *  Handlerlisteners aan de handlers hangen.
     */
    private void setListeners() {
        // Luister naar de handlers van het parent.
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
    }

    /**
     *  Start de calls.
     */
    private void startCalls() {
        if (scholenAccountsHandler != null) {
            // The value 2 matches the two calls below, so the collector executes the batch once
            // both have been queued. If calls are added or removed, this number must change with
            // them.
            CallCollector.setExecuteImmediatlyAfterNumberOfActions(2);
            scholenAccountsHandler.getDataFromTheServer(false);
            scholenAccountsHandler.startAccountCheckOverblijfModule();
        }
    }
    // endregion Private methodes.
    // Einde van de private methodes.

}
