package com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.ScholenAccountsValues;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

/**
 * Fragment where the user enters a phone number and agrees to the school's lunch-break terms
 * before the lunch-break module opens. It sends the number to the server and goes back once the
 * server accepts it.
 */
public class AccountAanvullenOfBijwerken extends SchoolPraatFragmentOAuth {

    // Start van de declaraties van de velden.
    // region Velden.

    private CheckBox akkoord;
    private EditText telefoon;
    private ImageView regeling;
    private ImageView voorwaarden;
    private View verder;

    private String akkoordFoutmelding;

    /**
     * Reacts only to the update-account action. Every path except success sets isCallActive back
     * to false, so the form can be submitted again.
     */
    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void noInternetConnection(String action) {
            if (action.equals("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE")) {
                // Without this reset the form stays locked after a lost connection, and a later
                // tap on the button does nothing.
                isCallActive = false;
            }
        }

        @Override
        public void onActionCompleted(String action, String message, boolean success, Object data) {
            if (action.equals("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE")) {
                if (success) {
                    // On success isCallActive stays true, so a second submit cannot start while
                    // the fragment navigates back.
                    backActionOnFragmentHandlerThreadSafe();
                }
                else {
                    isCallActive = false;
                    // The server rejected the update. Unlocking the form lets the user correct the
                    // input and try again.
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(message);
                }
            }
        }
    };

    private View.OnClickListener opslaanClickListener = view -> {
        checkFormulier();
    };

    private View.OnClickListener regelingClickListener = view -> {
        // school can be null if the fragment is shown without data. In that case the tap is
        // ignored instead of opening a browser.
        if (school != null) {
            openBrowserForUrl(school.getOverblijfregeling());
        }
    };

    private View.OnClickListener voorwaardenClickListener = view -> {
        if (school != null) {
            openBrowserForUrl(school.getOverblijfvoorwaarden());
        }
    };
    // endregion Velden.
    // Einde van de declaraties van de velden.

    // Start van de overschreven standaard methodes.
    // region Overschreven standaard methodes.

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Als de rootView NIET null is, dan de UI-componenten in de velden zetten.
        if (rootView != null) {
            // The views are only looked up when rootView exists. Every later use checks the fields
            // for null because of this.
            akkoord = (CheckBox) findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenCheckBoxAkkoord);
            telefoon = (EditText) findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenEditTextTelefoon);
            regeling = (ImageView) findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenImageViewBekijkRegeling);
            voorwaarden = (ImageView) findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenImageViewBekijkVoorwaarden);
            verder = findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenImageViewVerder);
        }

        // Als school niet null is, dan data vullen en listeners toewijzen.
        if (school != null) {
            // setData runs before setListeners. It can hide the regeling or voorwaarden view and
            // sets akkoordFoutmelding, which checkFormulier needs.
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout opblazen en teruggeven.
        return super.createView(R.layout.fragment_actieveschool_overblijven_account_aanvullen_of_bijwerken, inflater, container);
    }

    @Override
    public void onDestroyView() {
        // The listener is detached before the handler reference is dropped. Otherwise the handler
        // would keep calling back into a destroyed fragment.
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.removeHandlerListener(handlerListener);
            scholenAccountsValuesHandler = null;
        }
        akkoord = null;
        telefoon = null;
        regeling = null;
        voorwaarden = null;
        verder = null;
        akkoordFoutmelding = null;
        handlerListener = null;
        opslaanClickListener = null;
        regelingClickListener = null;
        voorwaardenClickListener = null;
        super.onDestroyView();
    }

    @Override
    public void updateFragmentData() {
        super.updateFragmentData();
    }
    // endregion Overschreven standaard methodes.
    // Einde van de overschreven standaard methodes.

    // Start van de package methodes.
    // region Package methodes.

    /**
     * Voor de geërfde navigatie en logo de waarden instellen.
     */
    @Override
    protected void setActivtyDataGoed() {
        // Navigatiebalk terug operatie goedzetten.
        setNormaleNavigatieActie(true);

        // Navigatiebalk exit-switch goedzetten.
        setNormaleOptieActie(true);
    }

    // endregion Package methodes.
    // Einde van de package methodes.

    // Start van de private methodes.
    // region Private methodes.

    /**
     *  Controleren of de checkbox is aangevinkt en controleren of alle velden zijn gevuld.
     *  Is alles in orde, dan wordt het telefoonnummer naar de server gestuurd.
     */
    private void checkFormulier() {
        // A submit only goes through when no call is running and every view and handler is
        // present. Repeated taps during a call are ignored.
        if (!isCallActive && scholenAccountsValuesHandler != null && akkoord != null && telefoon != null) {
            // Scherm keyboard sluiten.
            SchoolPraatModel.closeOnScreenKeyboard();

            // Voorkomen dat het formulier dubbel wordt verstuurd.
            isCallActive = true;

            // ********************************************
            // Check benodigde velden een voor een af.
            // ********************************************
            // StringBuilder voor de foutmeldingen.
            StringBuilder sb = new StringBuilder(1024);

            // Controleer het telefoonveld. Dit moet gevuld zijn.
            if (telefoon.getText().toString().isEmpty()) {
                // An empty field counts as missing. Input made up only of spaces is not empty, so
                // it passes this check.
                sb.append("- Telefoonnummer\n");
            }

            // Controleer checkBox. Deze moet worden aangevinkt.
            if (!akkoord.isChecked()) {
                // akkoordFoutmelding depends on whether the school has a regeling, voorwaarden,
                // both or neither. It is set in setData, so it is null if that code never ran.
                sb.append(akkoordFoutmelding);
            }

            // Controleren of er foutmeldingen zijn.
            if (sb.length() == 0) {
                // Only one request is sent. isCallActive stays true until the handler listener
                // reports the result.
                scholenAccountsValuesHandler.setTelefoonOpDeServer(telefoon.getText().toString());
            }
            else { // Er zijn foutmeldingen.
                // Er moet weer gecontroleerd kunnen worden. Boolean weer op false zetten.
                isCallActive = false;
                // The alert lists every missing item at once, for example "- Telefoonnummer"
                // followed by the agreement message.
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(sb.toString());
            }
        }
    }

    /**
     *  Tekst in velden en onderdelen invullen.
     */
    private void setData() {
        // Header teksten invullen.
        setTextAndTitle(33, R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenTextViewTitle, R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenTextViewText);

        // Als scholenAccounts en de handler NIET null zijn, dan tekst in velden en onderdelen invullen, zo niet dan terug navigeren.
        if (scholenAccounts != null && scholenAccountsValuesHandler != null) {
            // Opgeslagen telefoonnummer ophalen uit de lokale database als deze bestaat en vervolgens invullen.
            ScholenAccountsValues sav = scholenAccountsValuesHandler.getobjectByKey("algemeen_account_telefoon");
            // A phone number that was saved earlier is filled in, so the user only changes what is
            // different.
            if (sav != null && telefoon != null) {
                telefoon.setText(sav.getWaarde());
            }

            // Akkoord checkbox aanvinken als het akkoord al is opgeslagen.
            sav = scholenAccountsValuesHandler.getobjectByKey("overblijf_module_akkoord");
            // Only the stored value "j" counts as agreed. A missing or other value leaves the box
            // unticked.
            if (
                sav != null
                &&
                akkoord != null
                &&
                sav.getWaarde() != null
                &&
                sav.getWaarde().equals("j")
            ) {
                akkoord.setChecked(true);
            }

            // Checkbox tekst overnemen en op instelling van de school afstemmen.
            if (akkoord != null && school != null) {
                // The four branches match the checkbox text, the error message and the visible
                // links to the documents the school actually has.
                if (school.hasOverblijfregeling() && school.hasOverblijfvoorwaarden()) {
                    akkoord.setText(R.string.akkoord_met_voorwaarden_en_regeling);
                    akkoordFoutmelding = SchoolPraatModel.getStringFromResources(R.string.akkoord_met_voorwaarden_en_regeling_foutmelding);
                }
                else if (school.hasOverblijfvoorwaarden()) {
                    SchoolPraatModel.setViewInvisibleWithGone(regeling);
                    akkoord.setText(R.string.akkoord_met_voorwaarden);
                    akkoordFoutmelding = SchoolPraatModel.getStringFromResources(R.string.akkoord_met_voorwaarden_foutmelding);
                }
                else if (school.hasOverblijfregeling()) {
                    SchoolPraatModel.setViewInvisibleWithGone(voorwaarden);
                    akkoord.setText(R.string.akkoord_met_regeling);
                    akkoordFoutmelding = SchoolPraatModel.getStringFromResources(R.string.akkoord_met_regeling_foutmelding);
                }
                else {
                    SchoolPraatModel.setViewInvisibleWithGone(regeling);
                    SchoolPraatModel.setViewInvisibleWithGone(voorwaarden);
                    akkoord.setText(R.string.akkoord_overblijven);
                    akkoordFoutmelding = SchoolPraatModel.getStringFromResources(R.string.akkoord_overblijven_foutmelding);
                }
            }

        }
        else {
            // Terug navigeren.
            backAction();
        }
    }

    /**
     *  HandlerListener voor reacties van de server en "onClick" luisteraar voor de button.
     */
    private void setListeners() {
        // The handler listener is attached here and removed again in onDestroyView.
        if (scholenAccountsValuesHandler != null) {
            scholenAccountsValuesHandler.setHandlerListener(handlerListener);
        }

        setOnClickListener(verder, opslaanClickListener);
        setOnClickListener(regeling, regelingClickListener);
        setOnClickListener(voorwaarden, voorwaardenClickListener);
    }
    // endregion Private methodes.
    // Einde van de private methodes.

}
