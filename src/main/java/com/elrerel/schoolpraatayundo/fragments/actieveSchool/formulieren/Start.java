/*
 * Entry point of the forms module that decides which screen follows. After checking that the user
 * is logged in and account data exists, it asks the server, through scholenAccountsHandler,
 * whether the account is complete for forms. A success result opens the forms WebView fragment,
 * the message "nok" opens AccountAanvullenOfBijwerken, and any other failure is shown as a server
 * alert. The same check runs again on each data refresh and after the no-internet alert is
 * dismissed.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren;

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

public class Start extends SchoolPraatFragmentOAuth {

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String task, String message, boolean success, Object extraObject) {
            if (task.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN")) {
                if (success) {
                    runOnUiThread(() -> nextFragment(getArgumentsForNextFragment(), WebView.class));
                } else {
                    // Only the exact message "nok" leads to the account form; every other failure
                    // text is shown to the user as is.
                    if (message.equals("nok")) {
                        runOnUiThread(() -> nextFragment(getArgumentsForNextFragment(), AccountAanvullenOfBijwerken.class));
                    } else {
                        SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                    }
                }
            }
        }

        @Override
        public void noInternetConnection(String task) {
            if ("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_FORMULIEREN".equals(task)) {
                // The alert appears only while this fragment has the main focus; its button reruns
                // startCalls, so dismissing it retries both requests.
                if (isFragmentMainFocusInFragmentHandler()) {
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(30, noInternetPopupClickListener);
                }
            }
        }
    };
    /**
     * Retry action for the no-internet alert.
     */
    private final DialogInterface.OnClickListener noInternetPopupClickListener = (dialog, which) -> startCalls();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (school != null) {
            setData();
            setListeners();
            startCalls();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_formulieren_start, inflater, container);
    }

    @Override
    public void onDestroyView() {
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        handlerListener = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        // A data refresh repeats the account check before the base class updates.
        startCalls();
        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {
        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    @Override
    protected void shouldForceLogout() {
        // A forced logout from the OAuth base class sends the user to the login fragment.
        nextFragment(getArgumentsForNextFragment(), Inloggen.class);
    }

    private void setData() {
        if (oAuthHandler != null) {
            // The text view is shown only when logged in with accounts and a school; otherwise the
            // user goes to Inloggen. With a null oAuthHandler neither happens.
            if (oAuthHandler.isLoggedIn() && scholenAccounts != null && school != null) {
                SchoolPraatModel.setViewVisible(R.id.fragmentActiveschoolFormulierenStartTextView);
            } else {
                nextFragment(getArgumentsForNextFragment(), Inloggen.class);
            }
        }
    }

    private void setListeners() {
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
    }

    private void startCalls() {
        if (scholenAccountsHandler != null) {
            // The 2 set here equals the number of handler requests made just below; keep them in
            // step when adding or removing one.
            CallCollector.setExecuteImmediatlyAfterNumberOfActions(2);
            scholenAccountsHandler.getDataFromTheServer(false);
            scholenAccountsHandler.startAccountCheckFormulierenModule();
        }
    }
}
