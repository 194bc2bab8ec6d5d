package com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.AccountAanvullenOfBijwerken;
import com.elrerel.schoolpraatayundo.handlers.BlogBerichtHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragmentOAuth;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import org.json.JSONObject;

/**
 * Entry fragment for blog messages: it asks the server whether the account is filled in enough,
 * then replaces itself with the fragment matching the menu type, or sends the user to complete the
 * account.
 */
public class Start extends SchoolPraatFragmentOAuth
{
    /*-- DATA IN FRAGMENT --*/

    // Handlers
    private BlogBerichtHandler blogBerichtHandler;

    // Blog bericht uit een push bericht
    private int blogBerichtIdToLoad;

    /*-- OTHER --*/

    // Message handling
    private HandlerListener handlerListener = new HandlerListener()
    {
        @Override
        public void onActionCompleted(String actie, String serverBericht, boolean isOK, Object data)
        {
            // Only the account-completeness check is handled here; other actions from the two
            // handlers this listener is registered on are ignored.
            if(actie.equals("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_BLOG_BERICHTEN"))
            {
                if(isOK)
                {
                    // Handler results may arrive off the UI thread, so navigation is posted to it.
                    runOnUiThread(() -> gaVerder());
                }
                else
                {
                    // Account is nog niet volledig gevuld
                    if(serverBericht.equals("nok"))
                    {
                        // The server answers "nok" when the account is incomplete; any other
                        // failure text is shown to the user as-is. The handler is shared with the
                        // blog menus beside this one, so the form opens only while this is still
                        // the current screen.
                        runOnUiThread(() -> {
                            if(isFragmentMainFocusInFragmentHandler()) nextFragment(getArgumentsForNextFragment(), AccountAanvullenOfBijwerken.class);
                        });
                    }
                    else
                    {
                        SchoolPraatModel.makeAlertViewWithOnlyAnOKButtonForServerNotification(serverBericht);
                    }
                }
            }
        }

        @Override
        public void noInternetConnection(String actie)
        {
            // The retry popup only appears while this fragment has focus, so a background fragment
            // does not open dialogs.
            if("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_BLOG_BERICHTEN".equals(actie) && isFragmentMainFocusInFragmentHandler())
            {
                SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(30, noInternetPopupClickListener);
            }
        }
    };

    /**
     * Pressing OK on the no-internet popup retries both server calls.
     */
    private final DialogInterface.OnClickListener noInternetPopupClickListener = (dialog, which) -> startCalls();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.createView(R.layout.fragment_actieveschool_blog_berichten_start, inflater, container);
    }

    /**
     * Het object is gecreerd
     *
     * @param savedInstanceState De savedInstanceState
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(school != null)
        {
            setData();
            setListeners();
            startCalls();
        }
    }

    /**
     * De view is verwijderd
     */
    @Override
    public void onDestroyView()
    {
        // Both handlers are shared instances from the factory, so the listener must be
        // unregistered here or they keep calling back into a destroyed view.
        if(scholenAccountsHandler != null)
        {
            scholenAccountsHandler.removeHandlerListener(handlerListener);
        }

        // Blog berichten handler verwijderen
        if(blogBerichtHandler != null)
        {
            blogBerichtHandler.removeHandlerListener(handlerListener);
            blogBerichtHandler = null;
        }

        super.onDestroyView();
    }

    /**
     * De fragment data updaten
     */
    @Override
    public void updateFragmentData()
    {
        startCalls();

        super.updateFragmentData();
    }

    /** Krijg de argumenten voor het volgende fragment
     *
     * @return Het bundle met de argumenten
     */
    @Override
    protected Bundle getArgumentsForNextFragment()
    {
        Bundle arguments = super.getArgumentsForNextFragment();

        // Zero means no push message supplied an id, so the key is left out of the bundle.
        if(blogBerichtIdToLoad > 0)
        {
            arguments.putInt("blog_bericht_id_to_load", blogBerichtIdToLoad);
        }

        return arguments;
    }

    /**
     * Verwerk een push bericht en onthoud het te laden blog bericht
     *
     * @param method = Type methodData
     * @param methodData = De data van methodData
     */
    @Override
    protected void handlePushMessage(String method, JSONObject methodData)
    {
        // blog_bericht_id_to_load
        if(methodData != null && JSON.hasKey(methodData, "id"))
        {
            // Remembered so the blog fragment opened next can load this message; it is passed on
            // through the next fragment's arguments.
            blogBerichtIdToLoad = JSON.getIntFromJSONObject(methodData, "id");
        }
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
     * Er moet forcibly logged out worden
     */
    @Override
    protected void shouldForceLogout()
    {
        nextFragment(getArgumentsForNextFragment(), Inloggen.class);
    }

    /**
     * Ga verder naar het benodigde fragment
     */
    private void gaVerder()
    {
        // Menu mag niet null zijn
        if(menu == null)
        {
            return;
        }

        String menuSoort = menu.getSoort();

        // Soort moet gevuld zijn
        if(menuSoort != null && !menuSoort.isEmpty())
        {
            // Bepaal de fragment class waarnaar er doorgeklikt moet worden en roep deze aan
            Class fragmentClass = null;

            if(menuSoort.equals("Blog"))
            {
                fragmentClass = StartGecombineerd.class;
            }
            else if(menuSoort.equals("GroepsBlog"))
            {
                fragmentClass = StartGroepen.class;
            }
            else if(menuSoort.equals("AlgemeenBlog"))
            {
                fragmentClass = StartAlgemeen.class;
            }

            // An unknown menu type leaves the user on this screen.
            if(fragmentClass == null)
            {
                return;
            }

            // This fragment removes itself so back navigation skips this routing screen.
            nextFragmentAndRemoveSelf(getArgumentsForNextFragment(), fragmentClass);
        }
    }

    /**
     * De benodigde data en handlers klaarzetten
     */
    private void setData()
    {
        // With no OAuth handler nothing is set up, and startCalls then does nothing because
        // blogBerichtHandler stays null.
        if(oAuthHandler != null)
        {
            if (oAuthHandler.isLoggedIn() && scholenAccounts != null && school != null)
            {
                // View zichtbaar maken
                SchoolPraatModel.setViewVisible(R.id.fragmentActiveschoolBlogBerichtenStartTextView);

                // Data handlers
                blogBerichtHandler = Factory.getBlogBerichtHandler(school.getVeldid());
                // Must be registered before startCalls, or the completeness result is missed.
                blogBerichtHandler.setHandlerListener(handlerListener);
            }
            else
            {
                // Terug naar de inlogpagina
                nextFragment(getArgumentsForNextFragment(), Inloggen.class);
            }
        }
    }

    /**
     * Alle listeners voor de view zetten
     */
    private void setListeners()
    {
        if(scholenAccountsHandler != null)
        {
            scholenAccountsHandler.setHandlerListener(handlerListener);
        }
    }

    /**
     * Roep de webservices aan
     */
    private void startCalls()
    {
        if(blogBerichtHandler != null && scholenAccountsHandler != null && school != null)
        {
            // Two actions are queued in the collector next, so it runs them once both are added.
            CallCollector.setExecuteImmediatlyAfterNumberOfActions(2);
            blogBerichtHandler.checkOfAccountVolledigGevuldIsVoorBlogBerichten(school.getVeldid());
            scholenAccountsHandler.getDataFromTheServer(false);
        }
    }
}
