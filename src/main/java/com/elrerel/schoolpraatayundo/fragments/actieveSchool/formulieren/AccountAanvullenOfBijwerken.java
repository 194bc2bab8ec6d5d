/*
 * Step of the forms module for completing or updating the account before forms can be used. It
 * registers a listener on the base class's scholenAccountsValuesHandler and reacts only to the
 * "UPDATE_ACCOUNT_VOOR_FORMULIEREN" task: success navigates back in a thread-safe way, failure
 * re-enables submitting and shows the server's message. The base class's isCallActive flag blocks
 * a second submit while one is in progress. If the account data or its handler is missing when the
 * view is set up, the fragment leaves right away.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class AccountAanvullenOfBijwerken extends SchoolPraatFragmentOAuth {

    private View verder;
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String task, String message, boolean success, Object extraObject) {
            if (task.equals("UPDATE_ACCOUNT_VOOR_FORMULIEREN")) {
                if (success) {
                    backActionOnFragmentHandlerThreadSafe();
                } else {
                    // Clearing the flag lets the user press the continue button again after a
                    // failed update.
                    isCallActive = false;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }

        @Override
        public void noInternetConnection(String task) {
            if (task.equals("UPDATE_ACCOUNT_VOOR_FORMULIEREN")) {
                // A lost connection only clears the flag; no alert is shown here.
                isCallActive = false;
            }
        }
    };
    /**
     * Attached to the continue image view in setListeners.
     */
    private View.OnClickListener opslaanClickListener = view -> checkFormulier();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootView != null) {
            verder = findViewById(R.id.fragmentActieveSchoolFormulierenAccountAanvullenOfBijwerkenImageViewVerder);
        }
        // Data and listeners are set up only for a known school; without one the continue button
        // gets no click handler.
        if (school != null) {
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_formulieren_account_aanvullen_of_bijwerken, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // Removing the listener first keeps late handler results from reaching this destroyed
        // view; the handler reference is then dropped.
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.removeHandlerListener(handlerListener);
            scholenAccountsValuesHandler = null;
        }

        verder =null;
        handlerListener = null;
        opslaanClickListener = null;

        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed() {
        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    private void checkFormulier() {
        // Presses are ignored while a call is active or when there is no values handler.
        if (!isCallActive) {
            if (scholenAccountsValuesHandler != null) {
                SchoolPraatModel.closeOnScreenKeyboard();
                isCallActive = true;
                // collects the names of missing fields; empty means the form is complete
                StringBuilder buffer = new StringBuilder(1024);

                // An empty buffer counts as a complete form and leads back; otherwise the flag is
                // cleared and the listed field names are shown in an alert.
                if (buffer.length() == 0) {
                    backActionOnFragmentHandlerThreadSafe();
                } else {
                    isCallActive = false;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(buffer.toString());
                }
            }
        }
    }

    private void setData() {
        // Both the accounts and their values handler are needed; if either is null the fragment
        // backs out.
        if (scholenAccounts == null || scholenAccountsValuesHandler == null) {
            backAction();
        }
    }

    private void setListeners() {
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.setHandlerListener(handlerListener);
        }
        setOnClickListener(verder, opslaanClickListener);
    }
}
