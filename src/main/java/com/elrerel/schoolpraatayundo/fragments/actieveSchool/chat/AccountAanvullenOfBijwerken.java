/*
 * Lets the user choose their relation to the school (leerling, moeder, vader or anders) and saves
 * that choice as the account role for chat. onActivityCreated binds the four radio buttons and the
 * save view. Only when a school is present does it then call setData, which preselects the stored
 * role, and setListeners, which attaches handlerListener and the save click. A save click runs
 * checkFormulier, which sends the chosen role through scholenAccountsValuesHandler; the answer
 * returns on handlerListener under the name UPDATE_ACCOUNT_VOOR_CHAT. The inherited isCallActive
 * flag blocks a second save until a result, a failure or a lost connection clears it.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccountsValues;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

public class AccountAanvullenOfBijwerken extends SchoolPraatFragmentOAuth
{
    private RadioButton gekozenGroepRelatieSoortLeerling, gekozenGroepRelatieSoortMoeder, gekozenGroepRelatieSoortVader,
                        gekozenGroepRelatieSoortAnders;
    private View opslaan;

    /**
     * Ignores results reported under other names. On success it leaves the fragment through
     * backActionOnFragmentHandlerThreadSafe. On failure it clears isCallActive so the form can be
     * saved again, and shows the text carried in action as a server notification.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String name, String action, boolean isSuccesFull, Object param)
        {
            if (name.equals("UPDATE_ACCOUNT_VOOR_CHAT")) {
                if (isSuccesFull) {
                    backActionOnFragmentHandlerThreadSafe();
                } else {
                    isCallActive = false;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(action);
                }
            }
        }

        @Override
        public void noInternetConnection(String name)
        {
            // Only releases the busy flag so a later tap can retry; no alert is shown for a lost
            // connection.
            if (name.equals("UPDATE_ACCOUNT_VOOR_CHAT")) {
                isCallActive = false;
            }
        }
    };

    private View.OnClickListener opslaanClickListener = view -> checkFormulier();

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up only when the inherited rootView exists; otherwise the fields stay
        // null and the null checks in the other methods skip them.
        if (rootView != null) {
            gekozenGroepRelatieSoortLeerling = findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeLeerling);
            gekozenGroepRelatieSoortMoeder = findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeMoeder);
            gekozenGroepRelatieSoortVader = findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeVader);
            gekozenGroepRelatieSoortAnders = findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeAnders);
            opslaan = findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenImageViewOpslaan);
        }
        // Without a school neither data nor listeners are set, so the save view gets no click
        // listener.
        if (school != null) {
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_actieveschool_chat_account_aanvullen_of_bijwerken, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        // Detaches handlerListener so this fragment no longer receives save results once its views
        // are released, then drops the handler reference.
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.removeHandlerListener(handlerListener);
            scholenAccountsValuesHandler = null;
        }
        gekozenGroepRelatieSoortLeerling = null;
        gekozenGroepRelatieSoortMoeder = null;
        gekozenGroepRelatieSoortVader = null;
        gekozenGroepRelatieSoortAnders = null;
        opslaan = null;
        super.onDestroyView();
    }

    @Override
    public void updateFragmentData()
    {
        super.updateFragmentData();
    }

    @Override
    protected void setActivtyDataGoed()
    {
        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    private void checkFormulier()
    {
        // Runs only when no save is pending, an account is loaded and all four buttons are bound;
        // a tap while a save is in flight does nothing.
        if (!isCallActive && scholenAccounts != null && gekozenGroepRelatieSoortLeerling != null && gekozenGroepRelatieSoortMoeder != null &&
            gekozenGroepRelatieSoortVader != null && gekozenGroepRelatieSoortAnders != null) {
            isCallActive = true;
            String rol = null;
            // The checks run in a fixed order with anders first, so if more than one button were
            // checked, anders wins, then leerling, moeder and vader.
            if (gekozenGroepRelatieSoortAnders.isChecked()) {
                rol = "anders";
            } else if (gekozenGroepRelatieSoortLeerling.isChecked()) {
                rol = "leerling";
            } else if (gekozenGroepRelatieSoortMoeder.isChecked()) {
                rol = "moeder";
            } else if (gekozenGroepRelatieSoortVader.isChecked()) {
                rol = "vader";
            }
            // When no button is checked rol stays null: the flag is released and the user is told
            // the Relatie field is missing, without any request being sent.
            if (rol == null || rol.isEmpty()) {
                isCallActive = false;
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields("- Relatie");
            } else {
                // isCallActive stays true until handlerListener reports the
                // UPDATE_ACCOUNT_VOOR_CHAT result.
                scholenAccountsValuesHandler.setRolOpDeServer(rol);
            }
        }
    }

    /**
     * Adds defaultPadding10dp to the left padding of each bound button and keeps the other three
     * sides. For example, a left padding of 8 px plus 10 px gives 18 px. Each call adds the amount
     * again, so it is run once, from setData.
     */
    private void setCheckBoxenGoed()
    {
        if (gekozenGroepRelatieSoortLeerling != null) {
            gekozenGroepRelatieSoortLeerling.setPadding(gekozenGroepRelatieSoortLeerling.getPaddingLeft() +
                    (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenGroepRelatieSoortLeerling.getPaddingTop(), gekozenGroepRelatieSoortLeerling.getPaddingRight(),
                    gekozenGroepRelatieSoortLeerling.getPaddingBottom());
        }
        if (gekozenGroepRelatieSoortMoeder != null) {
            gekozenGroepRelatieSoortMoeder.setPadding(gekozenGroepRelatieSoortMoeder.getPaddingLeft() +
                    (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenGroepRelatieSoortMoeder.getPaddingTop(), gekozenGroepRelatieSoortMoeder.getPaddingRight(),
                    gekozenGroepRelatieSoortMoeder.getPaddingBottom());
        }
        if (gekozenGroepRelatieSoortVader != null) {
            gekozenGroepRelatieSoortVader.setPadding(gekozenGroepRelatieSoortVader.getPaddingLeft() +
                    (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenGroepRelatieSoortVader.getPaddingTop(), gekozenGroepRelatieSoortVader.getPaddingRight(),
                    gekozenGroepRelatieSoortVader.getPaddingBottom());
        }
        if (gekozenGroepRelatieSoortAnders != null) {
            gekozenGroepRelatieSoortAnders.setPadding(gekozenGroepRelatieSoortAnders.getPaddingLeft() +
                    (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp), gekozenGroepRelatieSoortAnders.getPaddingTop(), gekozenGroepRelatieSoortAnders.getPaddingRight(),
                    gekozenGroepRelatieSoortAnders.getPaddingBottom());
        }
    }

    private void setData()
    {
        setTextAndTitle(23, R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenTextViewTitle, R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenTextViewText);
        if (scholenAccounts != null && scholenAccountsValuesHandler != null) {
            // The stored role is read under the key algemeen_account_rol; when no value exists no
            // button is preselected and the user must pick one before saving.
            ScholenAccountsValues values = (ScholenAccountsValues) scholenAccountsValuesHandler.getobjectByKey("algemeen_account_rol");
            if (values != null) {
                String voorvoegsel = values.getWaarde();

                // Only the four known role strings select a button; any other stored value leaves
                // all four unchecked.
                switch (voorvoegsel)
                {
                    case "leerling":
                        if (gekozenGroepRelatieSoortLeerling != null) {
                            gekozenGroepRelatieSoortLeerling.setChecked(true);
                        }
                        break;
                    case "moeder":
                        if (gekozenGroepRelatieSoortMoeder != null) {
                            gekozenGroepRelatieSoortMoeder.setChecked(true);
                        }
                        break;
                    case "vader":
                        if (gekozenGroepRelatieSoortVader != null) {
                            gekozenGroepRelatieSoortVader.setChecked(true);
                        }
                        break;
                    case "anders":
                        if (gekozenGroepRelatieSoortAnders != null) {
                            gekozenGroepRelatieSoortAnders.setChecked(true);
                        }
                        break;
                }
            }
            setCheckBoxenGoed();
        } else {
            // Without an account or its values handler the role cannot be read or saved, so the
            // fragment is left at once.
            backAction();
        }
    }

    private void setListeners()
    {
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.setHandlerListener(handlerListener);
        }
        setOnClickListener(opslaan, opslaanClickListener);
    }
}
