/*
 * A password-reset screen where the user enters an email address and asks the server to start a
 * reset for the active school. Once the activity exists, the fragment binds its views. If a school
 * is set, it fills the title and text and attaches click listeners and `handlerListener` to
 * `oAuthHandler`. The send button validates the address and calls `startRestorePassword`. The
 * result comes back through `handlerListener`, which shows an alert and, on success, navigates
 * back when OK is tapped. `isCallActive` is shared by these steps so that only one request runs at
 * a time.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class WachtwoordVergeten extends SchoolPraatFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up only when the inflated root exists, so every later use null-checks
        // these fields.
        if (rootView != null) {
            versturen = findViewById(R.id.fragmentActieveSchoolAccountWachtwoordVergetenButtonVersturen);
            terug = findViewById(R.id.fragmentActieveSchoolAccountWachtwoordVergetenButtonTerug);
            email = (EditText) findViewById(R.id.fragmentActieveSchoolAccountWachtwoordVergetenEditTextEmailadres);
        }
        // Without a school there is no school id to send, so no listeners are attached and the
        // buttons stay inert.
        if (school != null) {
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.createView(R.layout.fragment_actieveschool_account_wachtwoord_vergeten, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // The listener is unregistered before `handlerListener` is nulled below, so the handler no
        // longer calls back into a destroyed view.
        if (oAuthHandler != null) {
            oAuthHandler.removeHandlerListener(handlerListener);
        }
        versturen = null;
        terug = null;
        email = null;

        versturenClickListener = null;
        handlerListener = null;
        notificationClickListener = null;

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

    private View versturen;
    private View terug;
    private EditText email;

    private View.OnClickListener versturenClickListener = v -> checkFormulier();

    /**
     * Reacts only to the "RESTORE_PASSWORD" action and ignores every other action name. Each
     * handled branch clears `isCallActive` so the form can be submitted again.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String actie, String message, boolean value, Object Data) {
            if (actie.equals("RESTORE_PASSWORD")) {
                if (value) {
                    isCallActive = false;
                    // On success, tapping OK runs `notificationClickListener`, which leaves this
                    // screen.
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(39, notificationClickListener);
                } else {
                    isCallActive = false;
                    // On failure the server's own message is shown and the user stays on the form.
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }

        @Override
        public void noInternetConnection(String actie) {
            if (actie.equals("RESTORE_PASSWORD")) {
                isCallActive = false;
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(30);
            }
        }
    };

    private DialogInterface.OnClickListener notificationClickListener = (dialog, which) -> backActionOnFragmentHandlerThreadSafe();

    private void checkFormulier() {
        SchoolPraatModel.closeOnScreenKeyboard();

        // `isCallActive` blocks a second request while one is pending. It is set before validation
        // and stays true only if the request is actually started.
        if (!isCallActive && email != null && oAuthHandler != null && school != null) {
            isCallActive = true;
            StringBuilder message = new StringBuilder(300);
            // The format check below runs only when this presence check appended nothing, so an
            // empty field yields one error line, not two.
            message.append(SchoolPraatModel.checkEditTextIfItHasAValue(email, R.string.e_mailadres));
            if (message.length() == 0) {
                if (!SchoolPraatModel.isEmailValid(email.getText().toString())) {
                    message.append("- ").append(SchoolPraatModel.getStringFromResources(R.string.e_mailadres)).append("\n");
                }
            }
            if (message.length() == 0) {
                // `isCallActive` stays true here until `handlerListener` reports success, failure
                // or no connection.
                oAuthHandler.startRestorePassword(school.getVeldid(), email.getText().toString());
            } else {
                // Validation failed, so the guard is released at once and the collected lines are
                // shown together.
                isCallActive = false;
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(message.toString());
            }
        }
    }

    private void setData() {
        setTextAndTitle(38, R.id.fragmentActieveSchoolAccountWachtwoordVergetenTextViewTitle, R.id.fragmentActieveSchoolAccountWachtwoordVergetenTextViewText);
    }

    private void setListeners() {
        setOnClickListener(versturen, versturenClickListener);
        // The back button reuses the inherited `onClickListenerBackAction`.
        setOnClickListener(terug, onClickListenerBackAction);

        if (oAuthHandler != null) {
            oAuthHandler.setHandlerListener(handlerListener);
        }
    }
}
