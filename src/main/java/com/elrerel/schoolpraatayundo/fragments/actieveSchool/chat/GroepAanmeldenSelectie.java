/*
 * Shows the groups a chat account can join at the level taken from the fragment arguments, and
 * signs the account up for the one the user taps. setData fills the list from PushGroepenHandler
 * and marks groups the account has already registered for. A tap either signs up at once with a
 * stored supervisor password or opens the sign-up overlay, whose Aanmelden button validates the
 * input first. The request goes through scholenAccountsHandler and its result returns on
 * handlerListener; with the blog module on, a blog sign-up follows, and its CallCollector response
 * tagged 50b ends the flow. Both finishing paths close the overlay and go back to GroepenBeheren,
 * with isCallActive, groepSelectieItem, naamLeerling, wachtwoord and supervisor carrying state
 * between the steps.
 */
package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.overlay.ChatGroepAanmeldenOverlay;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.GroepSelectieItem;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroepAanmeldenSelectie extends SchoolPraatFragment
{
    private ListView groepen;
    private ImageView terug;

    private GroepenBeherenAdapter adapter;
    private GroepSelectieItem groepSelectieItem;

    private PushGroepenHandler pushGroepenHandler;

    private ChatGroepAanmeldenOverlay chatGroepAanmeldenOverlay;

    /**
     * huidigNiveau is the level from the arguments, raised by one when above zero in setData;
     * huidigNiveauId comes straight from the arguments. Together they choose which groups the list
     * shows.
     */
    private int huidigNiveau, huidigNiveauId;

    /**
     * Sign-up name and password. They come from the overlay, or for a supervisor are set to nvt
     * and the stored supervisor password, and are read again when the blog sign-up follows.
     */
    private String naamLeerling, wachtwoord;

    /**
     * True when the current sign-up uses the stored supervisor password; it decides whether the
     * blog sign-up passes the role Supervisor or the account's stored role.
     */
    private boolean supervisor;

    private HandlerListener handlerListener = new HandlerListener() {
        @Override
        public void onActionCompleted(String name, String action, boolean isSuccesFull, Object param)
        {
            if (name.equals("CREATE_CHAT_GESPREK_DEELNAMEN")) {
                // Any action other than ok counts as failure: the busy flag is cleared and a
                // generic sign-up-failed alert is shown.
                if (action.equals("ok")) {
                    JSONObject jsonObject = (JSONObject) param;
                    String soort = JSON.getStringFromJSONObject(jsonObject, "soort");
                    // Only an inschrijven result continues the flow; for any other soort the busy
                    // flag is simply released.
                    if (soort.equals("inschrijven")) {
                        if (school != null) {
                            // With the blog module on, isCallActive stays set because
                            // callCollectorListener ends the flow once the blog sign-up answers
                            // with tag 50b. Without the module, the chat sign-up alone completes
                            // the flow.
                            if (school.isBlogModuleAan()) {
                                if (activity != null && groepSelectieItem != null) {
                                    if (supervisor) {
                                        // inschrijven voor de blog groep
                                        ((SchoolActivity) activity).inschrijvenVoorBlogGroep(groepSelectieItem.getGroepId(), naamLeerling, "Supervisor", wachtwoord);
                                    } else {
                                        // A regular user signs up for the blog with the role
                                        // stored under algemeen_account_rol, the same key the role
                                        // form writes.
                                        String rol = scholenAccountsValuesHandler.getValueForKey("algemeen_account_rol");
                                        ((SchoolActivity) activity).inschrijvenVoorBlogGroep(groepSelectieItem.getGroepId(), naamLeerling, rol, wachtwoord);
                                    }
                                }
                            } else {
                                isCallActive = false;
                                inschrijvenCompleet();
                            }
                        } else {
                            isCallActive = false;
                            // Without a school only the overlay is closed, on the UI thread, and
                            // the fragment stays open.
                            runOnUiThread(closeChatGroepAanmeldingOverlay);
                        }
                    } else {
                        isCallActive = false;
                    }
                } else {
                    isCallActive = false;
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(SchoolPraatModel.getStringFromResources(R.string.let_op),
                            SchoolPraatModel.getStringFromResources(R.string.aan_afmelden_mislukt), null, null);
                }
            }
        }

        @Override
        public void noInternetConnection(String name)
        {
            if (name.equals("CREATE_CHAT_GESPREK_DEELNAMEN")) {
                isCallActive = false;
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, i, l) -> {
        if (adapter != null) {
            GroepSelectieItem groep = (GroepSelectieItem) adapter.getItem(i);
            groepSelectieItem = groep;
            if (groep != null) {
                // A group the account has already joined only shows an alert and starts no
                // sign-up.
                if (groep.isGeselecteerd()) {
                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(43);
                } else {
                    // Reset on every tap so an earlier supervisor sign-up does not carry over to a
                    // user who must fill in the overlay.
                    supervisor = false;
                    if (activity != null && school != null) {
                        SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
                        if (sharedPreferences != null) {
                            // The supervisor password is stored per school under its veldid; for
                            // example, school 12 reads supervisorwachtwoord_12. An empty stored
                            // value counts as absent.
                            String supervisorWachtwoord = sharedPreferences.getString("supervisorwachtwoord_" + school.getVeldid(), null);
                            if (supervisorWachtwoord != null && !supervisorWachtwoord.isEmpty()) {
                                supervisor = true;
                                wachtwoord = supervisorWachtwoord;
                                naamLeerling = "nvt";
                                // we hoeven geen overlay meer te openen wij gaan inschrijven voor de chat groep
                                startInOfUitSchrijvenChat();
                                return;
                            }
                        }
                        // overlay openen om de aanmeldgegevens in te vullen
                        ((SchoolActivity) activity).openChatGroepAanmeldenOverlay(this.aanmeldenClickListener, school.isBlogModuleAan());
                    }
                }
            }
        }
    };

    /**
     * Handles both overlay buttons. The overlay is fetched from the activity on each click and
     * kept in the field, so checkInvoer and the close runnable can reach it.
     */
    private View.OnClickListener aanmeldenClickListener = view -> {
        if (view != null && activity != null) {
            chatGroepAanmeldenOverlay = ((SchoolActivity) activity).getChatGroepAanmeldenOverlay();
            if (chatGroepAanmeldenOverlay != null) {
                switch (view.getId())
                {
                    case R.id.overlayChatGroepAanmeldenButtonAnnuleren:
                        chatGroepAanmeldenOverlay.onOpenSluitActie();
                        break;
                    case R.id.overlayChatGroepAanmeldenButtonAanmelden:
                        checkInvoer();
                        break;
                }
            }
        }
    };

    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        @Override
        public void onActionResponse(String tag, String jsonResult, Object objectClass)
        {
            // Only tag 50b, the blog sign-up response, ends the flow here; other responses pass
            // through untouched.
            if (tag.equals("50b")) {
                isCallActive = false;
                inschrijvenCompleet();
            }
        }

        @Override
        public void noInternetConnection()
        {

        }
    };

    /**
     * Closes the overlay only if one was fetched and is open, so running it on a closed overlay
     * does nothing.
     */
    private Runnable closeChatGroepAanmeldingOverlay = () -> {
        if (chatGroepAanmeldenOverlay != null) {
            if (chatGroepAanmeldenOverlay.isViewOpen()) {
                chatGroepAanmeldenOverlay.onOpenSluitActie();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (rootView != null) {
            groepen = findViewById(R.id.fragmentActieveSchoolGroepAanmeldenSelectieListViewGroepen);
            terug = findViewById(R.id.fragmentActieveSchoolGroepAanmeldenSelectieImageViewTerug);
        }
        if (school != null) {
            setData();
            setListeners();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_actieveschool_groep_aanmelden_selectie, inflater, container);
    }

    @Override
    public void onDestroyView()
    {
        // Releases the adapter and unhooks both listeners so results arriving after the view is
        // gone no longer reach this fragment.
        if (adapter != null) {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }
        CallCollector.removeCallCollectorListener(callCollectorListener);
        groepen = null;
        terug = null;
        groepSelectieItem = null;
        pushGroepenHandler = null;
        chatGroepAanmeldenOverlay = null;
        naamLeerling = null;
        wachtwoord = null;
        super.onDestroyView();
    }

    @Override
    protected void setActivtyDataGoed()
    {
        setNormaleNavigatieActie(false);
        setNormaleOptieActie(true);
    }

    private void checkInvoer()
    {
        // Needs a fetched overlay and no pending call. isCallActive is set before validation and
        // released again if a field is missing.
        if (chatGroepAanmeldenOverlay != null && !isCallActive && school != null) {
            isCallActive = true;
            naamLeerling = chatGroepAanmeldenOverlay.getNaamLeerling();
            wachtwoord = chatGroepAanmeldenOverlay.getWachtwoord();
            StringBuilder builder = new StringBuilder(50);
            // naamLeerling is passed on only to the blog sign-up, so it is required only when that
            // module is on; the password is always required.
            if (school.isBlogModuleAan()) {
                if (naamLeerling == null || naamLeerling.isEmpty()) {
                    builder.append("- ").append(SchoolPraatModel.getStringFromResources(R.string.naam_leerling)).append("\n");
                }
            }
            if (wachtwoord == null || wachtwoord.isEmpty()) {
                builder.append("- ").append(SchoolPraatModel.getStringFromResources(R.string.wachtwoord)).append("\n");
            }
            // An empty builder means every required field was filled. For example, with the blog
            // module on and both fields blank, the alert lists two lines: naam leerling and
            // wachtwoord.
            if (builder.length() == 0) {
                // geen problemen gevonden, ga door!
                startInOfUitSchrijvenChat();
            } else {
                isCallActive = false;
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForFrogottenFields(builder.toString());
            }
        }
    }

    private void inschrijvenCompleet()
    {
        // Posts to the UI thread because it touches the overlay and the fragment stack. Stored
        // fragments are removed up to the first GroepenBeheren entry before going back, so the
        // back step lands there.
        runOnUiThread(() -> {
            if (closeChatGroepAanmeldingOverlay != null) {
                closeChatGroepAanmeldingOverlay.run();
            }
            removeStoredFragmentsUntilFirstOccurenceOfFragment(this, GroepenBeheren.class);
            backActionOnFragmentHandler();
        });
    }

    private void setAdapterData()
    {
        if (pushGroepenHandler != null && scholenAccountsValuesHandler != null && adapter != null) {
            // Asks for the groups at the current level that the account has not yet chosen; a null
            // result leaves the adapter unchanged.
            List<BaseObject> pushGroepen = pushGroepenHandler.getNietGekozenNiveauGroepen(huidigNiveau, huidigNiveauId, scholenAccountsValuesHandler, true);
            if (pushGroepen != null) {
                List<BaseObject> adapterItems = new ArrayList<BaseObject>(pushGroepen.size());
                for (BaseObject item : pushGroepen) {
                    PushGroepen groep = (PushGroepen) item;
                    // Each group is marked selected when the account values hold
                    // chat_groep_aanmelding equal to its veldid; for example, veldid 17 checks for
                    // the value "17".
                    adapterItems.add(new GroepSelectieItem(groep, scholenAccountsValuesHandler.hasKeyValue("chat_groep_aanmelding", String.valueOf(item.getVeldid()))));
                }
                adapter.setObjects(adapterItems);
            }
        }
    }

    private void setData()
    {
        Bundle arguments = getArguments();
        if (arguments != null && school != null) {
            setTextAndTitle(41, R.id.fragmentActieveSchoolGroepAanmeldenSelectieTextViewTitle,
                    R.id.fragmentActieveSchoolGroepAanmeldenSelectieTextViewText);
            pushGroepenHandler = Factory.getPushGroepenHandlerInstance(school.getVeldid());
            huidigNiveau = arguments.getInt("groep_keuze_niveau", 0);
            huidigNiveauId = arguments.getInt("groep_keuze_niveau_id", 0);
            // A positive level is raised by one, so argument 2 lists level 3; a level of 0 stays
            // 0.
            if (huidigNiveau > 0) {
                huidigNiveau++;
            }
            if (scholenAccounts != null) {
                // The values handler is fetched for the loaded account and replaces any inherited
                // one. Without an account the inherited one is kept, and setAdapterData skips
                // filling the list if it is null.
                scholenAccountsValuesHandler = Factory.getScholenAccountsValuesHandler(scholenAccounts.getVeldid());
            }
            adapter = new GroepenBeherenAdapter(school, false, huidigNiveau, true);
            if (groepen != null) {
                groepen.setAdapter(adapter);
            }
            setAdapterData();
        } else {
            // Without arguments or a school there is nothing to list, so the fragment goes back.
            backAction();
        }
    }

    private void setListeners()
    {
        setOnClickListener(terug, onClickListenerBackAction);
        if (scholenAccountsHandler != null) {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
        if (groepen != null) {
            groepen.setOnItemClickListener(itemClickListener);
        }
        // Registers for CallCollector responses so the blog sign-up answer can end the flow; it is
        // removed again in onDestroyView.
        CallCollector.addCallCollectorListener(callCollectorListener);
    }

    private void startInOfUitSchrijvenChat()
    {
        // Needs a tapped group, and always sends the action inschrijven, so this screen only signs
        // up. If a precondition fails the busy flag is released so the user can try again.
        if (groepSelectieItem != null && scholenAccountsHandler != null && school != null) {
            // hier starten we met het in schrijven
            scholenAccountsHandler.startInOfUitSchrijvenChat(groepSelectieItem.getGroepId(), wachtwoord, "inschrijven",
                    (SchoolActivity) activity, school.getVeldid());
        } else {
            isCallActive = false;
        }
    }
}
