package com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.SchoolActivity;
import com.elrerel.schoolpraatayundo.dataClasses.ChatGesprek;
import com.elrerel.schoolpraatayundo.dataClasses.GroepSelectieItem;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the chat groups the user is signed up for; choosing one opens that group's existing
 * individual conversation or starts a new one.
 */
public class AanmakenGroepKeuze extends SchoolPraatFragmentOAuth
{
    /*-- VARS --*/

    // View vars
    private ListView groepen;

    // Adapter
    private GroepenBeherenAdapter adapter;

    // Handlers
    private PushGroepenHandler pushGroepenHandler;

    // Chat vars
    private ChatGesprek chatGesprek;

    /*-- OTHER --*/

    // Message handling
    private HandlerListener handlerListener = new HandlerListener()
    {
        @Override
        public void onActionCompleted(String actie, String serverBericht, boolean isOK, Object data)
        {
            // Action "9" from the push group handler refreshes the list; failures and no-internet
            // are ignored, so the list keeps its last contents.
            if(actie.equals("9") && isOK)
            {
                runOnUiThread(() -> setAdapterData());
            }
        }

        @Override
        public void noInternetConnection(String actie) { }
    };

    // OnClickListener voor openstartChatGesprekOpties
    private View.OnClickListener startChatGesprekOptiesClickListener = view ->
    {
        // The tag on the option button picks the action; chatGesprek is the conversation found for
        // the last selected group, and is cleared when the view is destroyed.
        if(chatGesprek != null && view != null && view.getTag() instanceof String)
        {
            String actie = (String) view.getTag();

            switch(actie)
            {
                // Nieuw gesprek aanmaken
                case "nee_nieuwe_chat":
                    gaNaarAanmakenOnderwerpEnBericht(chatGesprek.getGroep_id());
                    break;

                // Door naar het chatGesprek
                case "ok_ga_verder":
                    gaNaarChatGesprek(chatGesprek);
                    break;
            }
        }
    };

    // Ga door naar een gekozen groep
    private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) ->
    {
        // Groepen adapter mag niet null zijn
        if(adapter != null)
        {
            // The position is assumed to come from this adapter, whose items are GroepSelectieItem
            // objects.
            GroepSelectieItem groepSelectieItem = (GroepSelectieItem) adapter.getItem(position);

            // Geselecteerde item valideren
            if(groepSelecteieItemValideren(groepSelectieItem))
            {
                groepSelecteieItemVerwerken(groepSelectieItem.getGroepId());
            }
        }
    };

    /**
     * Het object is gecreerd
     *
     * @param savedInstanceState De savedInstanceState
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Basis views en items uitlezen
        if(rootView != null)
        {
            groepen = (ListView) findViewById(R.id.fragmentActieveSchoolChatGroepKeuzeListViewGroepen);
        }

        if(school != null)
        {
            setData();
            setListeners();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_actieveschool_chat_aanmaken_groep_keuze, inflater, container);
    }

    /**
     * De view is verwijderd
     */
    @Override
    public void onDestroyView()
    {
        // Handlers
        if(pushGroepenHandler != null)
        {
            // The handler comes from the factory and outlives this view, so the listener is
            // removed here to stop callbacks into a destroyed view.
            pushGroepenHandler.removeHandlerListener(handlerListener);
            pushGroepenHandler = null;
        }

        // Adapter
        if(adapter != null)
        {
            adapter.viewHasBeenDestroyed();
            adapter = null;
        }

        chatGesprek = null;
        groepen = null;

        super.onDestroyView();
    }

    /**
     * De fragment data updaten
     */
    @Override
    public void updateFragmentData()
    {
        super.updateFragmentData();
    }

    /**
     * Bepaal de te activeren items wanneer de data goed is gevuld
     */
    @Override
    protected void setActivtyDataGoed()
    {
        setNormaleNavigatieActie(true);
        setNormaleOptieActie(true);
    }

    /**
     * Ga een chat aanmaken voor de gekozen groep
     *
     * @param groepId ID van de gekozen groep
     */
    private void gaNaarAanmakenOnderwerpEnBericht(int groepId)
    {
        Bundle arguments = getArgumentsForNextFragment();
        arguments.putInt("chat_groep_id", groepId);
        nextFragment(arguments, AanmakenOnderwerpEnBericht.class);
    }

    /**
     * Ga naar het chatgesprek voor deze groep
     *
     * @param chatGesprek De chatgesprek
     */
    private void gaNaarChatGesprek(ChatGesprek chatGesprek)
    {
        if(chatGesprek == null)
        {
            // Chatgesprek is leeg
            return;
        }

        // Ga naar een chatGesprek met een overzicht van alle berichten
        removeStoredFragmentsUntilFirstOccurenceOfFragment(this, OverzichtGesprekken.class);
        Bundle arguments = getArgumentsForNextFragment();
        arguments.putInt("chat_gesprek_id", chatGesprek.getVeldid());
        nextFragmentAndRemoveSelf(arguments, OverzichtBerichten.class);
    }

    /**
     * Zoek het individuele chat gesprek voor de gekozen groep
     *
     * @param groepId De te controleren groep_id
     *
     * @return Het gesprek dat gekoppeld is aan de groep, of null als er geen is
     */
    private ChatGesprek getActiveChatGroep(int groepId)
    {
        // Chatgesprekken ophalen
        if(school == null)
        {
            return null;
        }

        // A sorted copy is iterated, so later changes in the handler do not affect this loop.
        List<BaseObject> chatGesprekken = Factory.getChatGesprekHandler(school.getVeldid()).getAllObjectsSortedCloned();

        // Controle is alleen nodig als er gesprekken zijn
        if(chatGesprekken == null || chatGesprekken.size() == 0)
        {
            return null;
        }

        // Controleer alle gesprekken
        for(BaseObject object : chatGesprekken)
        {
            ChatGesprek chatGesprek = (ChatGesprek) object;

            // Is dit een individueel gesprek dat de desbetreffende groep bevat
            if(chatGesprek.isIndividueelGesprek() && chatGesprek.getGroep_id() == groepId)
            {
                return chatGesprek;
            }
        }

        return null;
    }

    /**
     * Valideer het gekozen groep selecteiItem
     *
     * @param groepSelectieItem Het item
     *
     * @return true als dit een item is dat verwerkt mag worden
     */
    private boolean groepSelecteieItemValideren(GroepSelectieItem groepSelectieItem)
    {
        return groepSelectieItem != null;
    }

    /**
     * Verwerkt het gekozen groep selecteiItem
     *
     * @param groepId De groep_id van het geselecteerde groepSelectieItem
     */
    private void groepSelecteieItemVerwerken(int groepId)
    {
        // Wanneer een groep geselecteerd wordt moet er gecontroleerd worden of voor deze groep al een gesprek loopt
        chatGesprek = getActiveChatGroep(groepId);

        // Existing conversation: ask to continue it or start a new one; otherwise go straight to
        // creating one.
        if(chatGesprek != null)
        {
            // Er is al een chat voor de groep, roep het chatGesprekOpties form aan
            if(activity != null)
            {
                ((SchoolActivity) activity).openstartChatGesprekOpties(startChatGesprekOptiesClickListener);
            }
        }
        else
        {
            // Er is nog geen chat voor de groep: creeer deze op de volgende pagina
            gaNaarAanmakenOnderwerpEnBericht(groepId);
        }
    }

    /**
     * Vul de adapter met data
     */
    private void setAdapterData()
    {
        // scholenAccountsValuesHandler is set in setData only when scholenAccounts exists; without
        // it the list stays empty.
        if(pushGroepenHandler != null && scholenAccountsValuesHandler != null && adapter != null)
        {
            List<BaseObject> groepen = pushGroepenHandler.getAllObjectsSortedCloned();

            if(groepen != null)
            {
                List<BaseObject> groepenVoorSelectie = new ArrayList<BaseObject>(groepen.size());

                // Alle groepen bij langs gaan en kijken of de gebruiker hieraan is aangemeld
                for(BaseObject object : groepen)
                {
                    // Sign-ups are stored as "chat_groep_aanmelding" values holding the group id
                    // as text, e.g. group 12 matches value "12".
                    if(scholenAccountsValuesHandler.hasKeyValue("chat_groep_aanmelding", String.valueOf(object.getVeldid())))
                    {
                        // Als de gebruiker bij de groep is aangemeld even toevoegen
                        groepenVoorSelectie.add(new GroepSelectieItem((PushGroepen) object, false));
                    }
                }

                // Zet alle groepen
                adapter.setObjects((ArrayList) groepenVoorSelectie);
            }
        }
    }

    /**
     * De benodigde data, handlers en adapter klaarzetten
     */
    private void setData()
    {
        setTextAndTitle(27, R.id.fragmentActieveSchoolChatGroepKeuzeTextViewTitle, R.id.fragmentActieveSchoolChatGroepKeuzeTextViewText);

        // Data handlers
        if(school != null)
        {
            pushGroepenHandler = Factory.getPushGroepenHandlerInstance(school.getVeldid());
        }

        if(scholenAccounts != null)
        {
            scholenAccountsValuesHandler = Factory.getScholenAccountsValuesHandler(scholenAccounts.getVeldid());
        }

        // Adapter
        adapter = new GroepenBeherenAdapter(school, false, 0);

        if(groepen != null)
        {
            groepen.setAdapter(adapter);
        }

        // Fills the list from data already cached in the handler; the listener set in setListeners
        // refreshes it when new data arrives.
        setAdapterData();
    }

    /**
     * Alle listeners voor de view zetten
     */
    private void setListeners()
    {
        if(pushGroepenHandler != null)
        {
            pushGroepenHandler.setHandlerListener(handlerListener);
        }

        // Listview
        if(groepen != null)
        {
            groepen.setOnItemClickListener(itemClickListener);
        }
    }
}
