/*
 * Runs the screen for the active school. A ViewPager shows one fragment per school menu. A left
 * drawer lists the same menus, and a right drawer holds push-group and push-sound settings.
 * onCreate calls setData, setAdapters, setViewStatusen and setListeners in that order, because
 * each step reads fields the step before fills. Fragments call the public setters to switch the
 * header buttons between menu, back, export, chat and share actions. Group sign-up and sign-off
 * requests go through CallCollector under action key 50b and are finished in
 * callCollectorListener. Twitter sharing does an OAuth round trip through the browser and a custom
 * callback URI.
 */
package com.elrerel.schoolpraatayundo;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.callCollector.JSON;
import com.elrerel.defaultClasses.BaseFragment;
import com.elrerel.defaultClasses.BaseObject;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.image.ImageManager;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.CallCollectorListener;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.overlay.ChatGroepAanmeldenOverlay;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.adapters.CollectionPagerAdapter;
import com.elrerel.schoolpraatayundo.adapters.NavigatieAdapter;
import com.elrerel.schoolpraatayundo.adapters.PushGroepenAdapter;
import com.elrerel.schoolpraatayundo.dataClasses.Menu;
import com.elrerel.schoolpraatayundo.dataClasses.PushGroepen;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.dataClasses.Teksten;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.MainLoadFragment;
import com.elrerel.schoolpraatayundo.handlers.ChatGesprekHandler;
import com.elrerel.schoolpraatayundo.handlers.MenuHandler;
import com.elrerel.schoolpraatayundo.handlers.PushGroepenHandler;
import com.elrerel.schoolpraatayundo.handlers.TekstenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatActivity;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class SchoolActivity extends SchoolPraatActivity {

    /**
     * The active school, loaded once in setData. Its veldid keys preferences, handler instances
     * and server parameters, and most methods do nothing while it is null.
     */
    private School school;
    private DrawerLayout drawerLayout;
    private ImageView logo;
    private ImageView navigatieKnop;
    private TextView navigatieBadge;
    private ImageView optiesKnop;
    private ListView navigatieLijst;
    private ListView pushOptiesLijst;
    /**
     * Third and fourth colofon lines in the left drawer, filled from text ID 6 in setViewStatusen.
     */
    private TextView colofonTitel, colofonTekst;
    /**
     * Title and text of the push section in the right drawer, filled from text ID 3, 42 or 45
     * depending on which modules are active.
     */
    private TextView keuzePushberichtenTitel, keuzePushberichtenText;
    private View colofonContainer, welkomsBerichtContainer;
    /**
     * Its pages are the school's menus without a leading menu of ID 0, while the navigation list
     * keeps that menu, so pager page p matches list row p + 1.
     */
    private ViewPager viewPager;
    /**
     * App-wide preferences from SchoolPraatModel. They hold the push sound, the OAuth tokens, the
     * welcome flags and, per school, the chosen group list and the supervisor password.
     */
    private SharedPreferences sharedPreferences;

    ///// Adapters ///
    private CollectionPagerAdapter collectionPagerAdapter;
    private NavigatieAdapter navigatieAdapter;
    private PushGroepenAdapter pushGroepenAdapter;
    /**
     * Menu handler of the active school. Its data-changed listener is registered in setAdapters
     * and onResume and removed in onPause and onDestroy.
     */
    private MenuHandler menuHandler;
    private ChatGesprekHandler chatGesprekHandler;
    //////////////////
    private boolean isNormaleNavigatieActie;
    /**
     * True while the options button opens the right drawer. False makes it an export or share
     * button and shows the Twitter and E-mail menu items.
     */
    private boolean isNormaleOptieActie;
    /**
     * While set, the options button toggles the agenda export overlay. setChatOptie and
     * setSocialMediaData clear it.
     */
    private boolean isAgendaExport;
    /**
     * While set, the options button is passed on to MainLoadFragment.rechtsBovenClick on the
     * current page. setSocialMediaData clears it.
     */
    private boolean isChatClick;
    /**
     * Set by checkBadgeSupport when some menu item wants a badge. updateBadge hides the badge
     * while it is false.
     */
    private boolean showBadge;
    /**
     * Title, HTML description and local file path of the item to share, set by setSocialMediaData.
     * Both share actions do nothing while deelTitel is null.
     */
    private String deelTitel, deelBestand, deelDescription;
    //// Push keuze ////
    private RadioButton pushGeluidAan, pushGeluidUit;
    private View drawerMenuLinks, drawerMenuRechts;
    private View schoolWijzigen, schoolWijzigenDevider;
    /////////////////////////////////
    private ChatGroepAanmeldenOverlay chatGroepAanmeldenOverlay;
    /**
     * Overlay asking whether to export all agenda items or a selection. The listener that receives
     * its clicks is supplied later by setAgendaExportOpties.
     */
    private KnoppenOverlay agendaExportView;
    private KnoppenOverlay chatGesprekkenOverzichtOpties;
    private KnoppenOverlay startChatGesprekOpties;
    private TextView gekozenGroepNaam;
    private TextView gekozenGroepAnnuleren;
    private RadioButton gekozenGroepRelatieSoortLeerling;
    private RadioButton gekozenGroepRelatieSoortMoeder;
    private RadioButton gekozenGroepRelatieSoortVader;
    private RadioButton gekozenGroepRelatieSoortAnders;
    private RadioGroup gekozenGroepRelatieSoortContainer;
    private EditText gekozenGroepNaamKind;
    private EditText gekozenGroepWachtwoord;
    private Button gekozenGroepOpslaan;
    private View drawerRechtsStandaardOverzichtContainer;
    private View drawerRechtsGroepKeuzeContainer;
    /**
     * Group waiting for the user to confirm sign-off in the alert view. It is cleared once the
     * sign-off request has been queued.
     */
    private PushGroepen pushGroepUitschrijven;
    /**
     * Localised yes and no labels. The sign-off alert uses them both as button texts and as button
     * identifiers, and the confirm listener compares against stringJa.
     */
    private String stringJa, stringNee; //// voor dialog

    ////// TWITTER ///////////////////

    private Twitter twitter;
    private RequestToken requestToken;
    /**
     * Request token obtained by loginToTwitter. It is held in memory so checkOAuthTwitter can
     * trade it, together with the verifier, for the access token.
     */
    private AccessToken accessToken;

    ////////////////////////////////

    private String mogelijkSupervisorWachtwoord;

    /**
     * Returns the overlay made by the latest openChatGroepAanmeldenOverlay call. It is null before
     * the first call and after onDestroy.
     */
    public ChatGroepAanmeldenOverlay getChatGroepAanmeldenOverlay() {
        return chatGroepAanmeldenOverlay;
    }

    /**
     * Lets a fragment turn the options button into a download button. The given listener receives
     * the overlay's button clicks, and onPrepareOptionsMenu opens the overlay on the next press.
     * The export flag is set even when the overlay is null, which still routes presses away from
     * the options menu.
     */
    public void setAgendaExportOpties(View.OnClickListener buttonListener) {
        this.isAgendaExport = true;

        if (null != agendaExportView) {
            agendaExportView.setButtonClickListener(buttonListener);

            if (null != this.optiesKnop)
                this.optiesKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_download));
        }
    }

    /**
     * Switches the options button to a chat action showing the given drawable resource. Presses
     * then reach MainLoadFragment.rechtsBovenClick through onPrepareOptionsMenu. Export mode is
     * turned off, because onPrepareOptionsMenu tests the export flag first.
     */
    public void setChatOptie(int icoon) {
        this.isChatClick = true;
        this.isAgendaExport = false;

        if (null != this.optiesKnop)
            this.optiesKnop.setImageDrawable(ImageManager.fetchDrawableResource(icoon));
    }

    /**
     * Passes the result to the fragment on the current page before the activity's own handling, so
     * a fragment that started another activity gets the answer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != collectionPagerAdapter && null != viewPager) {
            BaseFragment frag = (BaseFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem());

            if (null != frag)
                frag.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * optiesKnopClickListener also calls this directly with a null menu. In export mode the
     * overlay opens or closes, and false keeps any menu from showing. In chat mode a
     * MainLoadFragment on the current page handles the press. Otherwise only a real menu goes to
     * super. Example: in chat mode with page 0 showing a MainLoadFragment, rechtsBovenClick is
     * called and false is returned.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        if (this.isAgendaExport) {
            if (null != this.agendaExportView)
                this.agendaExportView.onOpenSluitActie();

            return false;
        } else if (this.isChatClick) {

            if (null != this.collectionPagerAdapter && null != viewPager) {
                BaseFragment frag = (BaseFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem());

                if (frag instanceof MainLoadFragment)
                    ((MainLoadFragment) frag).rechtsBovenClick();
            }
        } else if (null != menu)
            return super.onPrepareOptionsMenu(menu);

        return false;
    }

    /**
     * The three items are added by title only. onMenuItemSelected and onMenuOpened find them again
     * by comparing these exact strings, so a title must be changed in all three places.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        menu.add("Twitter");
        menu.add("E-mail");
        menu.add("Vernieuwen");

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Vernieuwen asks the fragment on the current page to reload its data. The two share
        // titles lead to deelTwitter and deelEmail.
        if (item.getTitle().equals("Vernieuwen")) {
            if (null != this.collectionPagerAdapter && null != viewPager) {
                ((SchoolPraatFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem())).updateFragmentData();
            }
        } else if (item.getTitle().equals("Twitter")) {
            this.deelTwitter();
        } else if (item.getTitle().equals("E-mail")) {
            this.deelEmail();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, android.view.Menu menu) {
        // A null menu gives a length of 0, so the loop is skipped and menu is never touched.
        int lengte = null != menu ? menu.size() : 0;

        for (int i = 0; i < lengte; i++) {
            MenuItem menuItem = null;

            if (menu.getItem(i).getTitle().equals("Twitter")) {
                menuItem = menu.getItem(i);
            } else if (menu.getItem(i).getTitle().equals("E-mail")) {
                menuItem = menu.getItem(i);
            }

            // Only the Twitter and E-mail items are shown or hidden. They are visible only in
            // share mode, that is when the options button is not in normal drawer mode, and
            // Vernieuwen keeps its own visibility.
            if (null != menuItem) {
                if (!this.isNormaleOptieActie)
                    menuItem.setVisible(true);
                else
                    menuItem.setVisible(false);
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // While isFromOnCreate is set, every focus change tells the fragment on the current page
        // that it has focus. onPageSelected does not fire for the page shown first, so this covers
        // that page.
        if (this.isFromOnCreate) {
            // methode voor voorgeladen fragmenten
            if (null != collectionPagerAdapter && collectionPagerAdapter.getCount() > 0 && null != viewPager) {
                SchoolPraatFragment frag = (SchoolPraatFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem());

                if (null != frag)
                    frag.fragmentIsMainFocus();
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sets the listener for this opening and toggles the chat overview options overlay. It does
     * nothing once onDestroy has cleared the overlay.
     */
    public void openChatGesprekkenOpties(View.OnClickListener optieKnopClick) {
        if (null != chatGesprekkenOverzichtOpties) {
            chatGesprekkenOverzichtOpties.setButtonClickListener(optieKnopClick);
            chatGesprekkenOverzichtOpties.onOpenSluitActie();
        }
    }

    /**
     * Unlike the other overlays, this one is rebuilt on each call so it takes the new listener and
     * closable setting. The previous instance is torn down first.
     */
    public void openChatGroepAanmeldenOverlay(View.OnClickListener optieKnopClick, boolean isClosable) {
        if (null != chatGroepAanmeldenOverlay)
            chatGroepAanmeldenOverlay.instanceWillBeDestroyed();

        chatGroepAanmeldenOverlay = new ChatGroepAanmeldenOverlay(getLayoutInflater(),
                optieKnopClick,
                isClosable);
        chatGroepAanmeldenOverlay.onOpenSluitActie();
    }

    /**
     * Same pattern as openChatGesprekkenOpties, for the overlay asking whether to continue an
     * existing chat or start a new one.
     */
    public void openstartChatGesprekOpties(View.OnClickListener optieKnopClick) {
        if (null != startChatGesprekOpties) {
            startChatGesprekOpties.setButtonClickListener(optieKnopClick);
            startChatGesprekOpties.onOpenSluitActie();
        }
    }

    /**
     * Stored by a fragment before a sign-up. callCollectorListener saves it as the school's
     * supervisor password when the server's answer calls for it.
     */
    public void setMogelijkSupervisorWachtwoord(String ww) {
        this.mogelijkSupervisorWachtwoord = ww;
    }

    /**
     * Swaps the navigation icon between menu and back. navigatieKnop is used without a null check,
     * so call this only after onCreate has looked it up.
     */
    public void setNormaleNavigatieActie(boolean isNormaleActie) {
        this.isNormaleNavigatieActie = isNormaleActie;

        if (this.isNormaleNavigatieActie) {
            navigatieKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_menu));
        } else {
            navigatieKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_terug));
        }
    }

    /**
     * Swaps the options icon between settings and export. Like the navigation setter, it needs
     * optiesKnop from onCreate.
     */
    public void setNormaleOptieActie(boolean isNormaleActie) {
        this.isNormaleOptieActie = isNormaleActie;

        if (isNormaleOptieActie)
            optiesKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_settings));
        else
            optiesKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_export));
    }

    /**
     * Stores what the share menu will post. It clears the export and chat modes so a press on the
     * options button falls through to the options menu.
     */
    public void setSocialMediaData(String titel, String description, String bestand) {
        this.isAgendaExport = false;
        this.isChatClick = false;
        this.deelTitel = titel;
        this.deelDescription = description;
        this.deelBestand = bestand;
    }

    /**
     * Permission requests are passed to the fragment on the current page instead of being handled
     * by the activity. Without an adapter or pager nothing happens.
     */
    @Override
    public void startRequestPermission(String permission, int requestcode) {
        if (null != this.collectionPagerAdapter && this.viewPager != null) {
            BaseFragment fragement = (BaseFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem());

            if (null != fragement)
                fragement.startRequestPermission(permission, requestcode);
        }
    }

    /**
     * Queues a sign-up request under action key 50b. The device id comes from the stored push
     * registration id, or an empty string when there is none. The password is also kept in
     * mogelijkSupervisorWachtwoord so callCollectorListener can store it. Nothing is sent without
     * a school or preferences.
     */
    public void inschrijvenVoorBlogGroep(int groepID, String naamKip, String leerlingSoort, String wachtwoord) {
        if (null != this.school && null != this.sharedPreferences) {
            HashMap<String, Object> parms = new HashMap<>(8);
            parms.put("schoolid", this.school.getVeldid());
            parms.put("os", "android");
            parms.put("deviceid", this.sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
            parms.put("groepid", groepID);
            parms.put("soort", "inschrijven");
            parms.put("wachtwoord", wachtwoord);
            parms.put("naamkind", naamKip);
            parms.put("rol", leerlingSoort);
            this.mogelijkSupervisorWachtwoord = wachtwoord;

            CallCollector.addAction("50b", parms);
        }
    }

    /**
     * Counts unread chat messages, but only when the chat module is active. Example: 3 unread sets
     * the badge text to 3 and shows it, while 0 hides it. The navigation adapter is then refreshed
     * so the badges on its rows redraw too.
     */
    public void updateBadge() {
        if (this.showBadge) {
            int berichten = 0;

            if (null != menuHandler && menuHandler.isChatModuleActief() && null != this.school) {
                berichten += Factory.getChatGesprekHandler(this.school.getVeldid()).getNumberOfOngelezenBerichten();
            }

            if (berichten > 0) {
                navigatieBadge.setText(String.valueOf(berichten));
                SchoolPraatModel.setViewVisible(navigatieBadge);
            } else {
                SchoolPraatModel.setViewInvisibleWithGone(navigatieBadge);
            }

            // Maak de badge op de navigatieItem
            this.updateNavigatieAdapter();
        } else {
            SchoolPraatModel.setViewInvisibleWithGone(navigatieBadge);
        }
    }

    /**
     * Closes the topmost layer first, in this order: alert, export overlay, chat overview options,
     * group sign-up overlay, start-chat options, then the group form, then an open drawer, then
     * the current fragment, then the previous page. The activity's own back action runs only when
     * none of these used the press.
     */
    @Override
    protected void backAction() {
        if (null != alertView && alertView.isViewOpen()) {
            alertView.sluitView();
        } else if (null != agendaExportView && agendaExportView.isViewOpen()) {
            agendaExportView.sluitView();
        } else if (null != this.chatGesprekkenOverzichtOpties && this.chatGesprekkenOverzichtOpties.isViewOpen()) {
            this.chatGesprekkenOverzichtOpties.sluitView();
        } else if (null != this.chatGroepAanmeldenOverlay && this.chatGroepAanmeldenOverlay.isViewOpen()) {
            this.chatGroepAanmeldenOverlay.sluitView();
        } else if (null != this.startChatGesprekOpties && this.startChatGesprekOpties.isViewOpen()) {
            this.startChatGesprekOpties.sluitView();
        } else if (null != this.drawerRechtsStandaardOverzichtContainer
                && this.drawerRechtsStandaardOverzichtContainer.getVisibility() != View.VISIBLE) {
            // Kijk of de groep keuze overlay zichtbaar is anders is het
            // drawerRechtsStandaardOverzichtContainer niet zichtbaar.
            this.deactiveerPushGroepInschrijving();
        } else {
            boolean doBackAction = true;
            if (null != this.drawerLayout && null != this.viewPager && null != this.collectionPagerAdapter) {
                if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    this.drawerLayout.closeDrawer(Gravity.LEFT);
                    doBackAction = false;
                } else if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    this.drawerLayout.closeDrawer(Gravity.RIGHT);
                    doBackAction = false;
                }

                if (doBackAction) {
                    if (null != this.collectionPagerAdapter && null != this.viewPager) {
                        BaseFragment frag = (BaseFragment) collectionPagerAdapter.getItem(viewPager.getCurrentItem());

                        // A fragment returning false has handled back itself, so neither a page
                        // change nor super runs.
                        if (frag.backButtonPressedActivity()) {
                            doBackAction = true;
                        } else
                            doBackAction = false;
                    }
                }

                // Example: on page 3 with nothing else open, back shows page 2 instead of leaving
                // the screen.
                if (doBackAction && this.viewPager.getCurrentItem() > 0) {
                    this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
                    doBackAction = false;
                }
            }

            if (doBackAction)
                super.backAction();
        }


    }

    /**
     * Looks up the views once and keeps them in fields, creates the three fixed option overlays,
     * then runs the setup steps and handles the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        logo = (ImageView) findViewById(R.id.drawerCenterSchoolLogo);
        navigatieKnop = (ImageView) findViewById(R.id.drawerCenterNavigatie);
        navigatieBadge = (TextView) findViewById(R.id.drawerCenterNavigatieBadge);
        optiesKnop = (ImageView) findViewById(R.id.drawerCenterSettings);
        navigatieLijst = (ListView) findViewById(R.id.drawerMenuLinksMenuItemsLijst);
        pushOptiesLijst = (ListView) findViewById(R.id.drawerMenuRechtsdrawerMenuRechtsPushOpties);

        this.colofonTitel = (TextView) findViewById(R.id.drawerMenuLinksColofonRegel3);
        this.colofonTekst = (TextView) findViewById(R.id.drawerMenuLinksColofonRegel4);
        this.keuzePushberichtenTitel = (TextView) findViewById(R.id.drawerMenuRechtsKeuzePushberichten);
        this.keuzePushberichtenText = (TextView) findViewById(R.id.drawerMenuRechtsKeuzePushberichtenText);
        this.colofonContainer = findViewById(R.id.drawerMenuLinksColofon);
        this.welkomsBerichtContainer = findViewById(R.id.drawerCenterWelkomsContainer);
        viewPager = (ViewPager) findViewById(R.id.drawerCenterPager);
        //// PushKeuze /////
        TextView pushGeluidTitel = (TextView) findViewById(R.id.drawerMenuRechtsKeuzePushGeluid);
        this.pushGeluidAan = (RadioButton) findViewById(R.id.drawerMenuRechtsKeuzePushGeluidKeuzeAan);
        this.pushGeluidUit = (RadioButton) findViewById(R.id.drawerMenuRechtsKeuzePushGeluidKeuzeUit);
        this.drawerMenuLinks = findViewById(R.id.drawerMenuLinks);
        this.drawerMenuRechts = findViewById(R.id.drawerMenuRechts);
        this.schoolWijzigenDevider = findViewById(R.id.drawerMenuRechtsDividerSchoolWijzigen);
        this.schoolWijzigen = findViewById(R.id.drawerMenuRechtsKeuzeSchoolWijzigen);
        this.gekozenGroepNaam = (TextView) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeGroepNaam);
        this.gekozenGroepAnnuleren = (TextView) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeAnnuleren);
        this.gekozenGroepRelatieSoortLeerling = (RadioButton) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeLeerling);
        this.gekozenGroepRelatieSoortMoeder = (RadioButton) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeMoeder);
        this.gekozenGroepRelatieSoortVader = (RadioButton) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeVader);
        this.gekozenGroepRelatieSoortAnders = (RadioButton) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeAnders);
        this.gekozenGroepRelatieSoortContainer = (RadioGroup) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeContainer);
        this.gekozenGroepNaamKind = (EditText) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeNaamKip);
        this.gekozenGroepWachtwoord = (EditText) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeWachtwoord);
        this.gekozenGroepOpslaan = (Button) findViewById(R.id.drawerMenuRechtsPushGroepKeuzeOpslaan);
        this.drawerRechtsStandaardOverzichtContainer = findViewById(R.id.drawerMenuRechtsStandaardOverzichtContainer);
        this.drawerRechtsGroepKeuzeContainer = findViewById(R.id.drawerMenuRechtsPushGroepKeuzeContainer);

        // The photo notice gets app text ID 8 when both the view and the text exist.
        TextView fotoMelding = (TextView) findViewById(R.id.fotoMeldingTekst);
        if (null != fotoMelding) {
            TekstenHandler th = Factory.getTekstenHandlerInstance();
            Teksten tekst = (Teksten) th.getObjectByID(8);
            if (null != tekst) {
                fotoMelding.setText(tekst.getTekst());
            }
        }

        // verwijder alle oude push layout in de opties
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and newer the sound divider, title and choice group are hidden, so the
            // sound choice appears only on older versions.
            SchoolPraatModel.setViewInvisibleWithGone(R.id.drawerMenuRechtsDivider1);

            SchoolPraatModel.setViewInvisibleWithGone(R.id.drawerMenuRechtsKeuzePushGeluid);
            SchoolPraatModel.setViewInvisibleWithGone(R.id.drawerMenuRechtsKeuzePushGeluidKeuze);
        }

        // Each radio button gets extra left padding on top of its current padding: 15dp for the
        // two sound choices, 10dp for the four relation choices below.
        if (null != this.pushGeluidAan)
            this.pushGeluidAan.setPadding(
                    this.pushGeluidAan.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding15dp),
                    this.pushGeluidAan.getPaddingTop(),
                    this.pushGeluidAan.getPaddingRight(),
                    this.pushGeluidAan.getPaddingBottom());

        if (null != this.pushGeluidUit)
            this.pushGeluidUit.setPadding(this.pushGeluidUit.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding15dp),
                    this.pushGeluidUit.getPaddingTop(),
                    this.pushGeluidUit.getPaddingRight(),
                    this.pushGeluidUit.getPaddingBottom());

        if (null != this.gekozenGroepRelatieSoortLeerling)
            this.gekozenGroepRelatieSoortLeerling.setPadding(this.gekozenGroepRelatieSoortLeerling.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp),
                    this.gekozenGroepRelatieSoortLeerling.getPaddingTop(),
                    this.gekozenGroepRelatieSoortLeerling.getPaddingRight(),
                    this.gekozenGroepRelatieSoortLeerling.getPaddingBottom());
        if (null != this.gekozenGroepRelatieSoortMoeder)
            this.gekozenGroepRelatieSoortMoeder.setPadding(this.gekozenGroepRelatieSoortMoeder.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp),
                    this.gekozenGroepRelatieSoortMoeder.getPaddingTop(),
                    this.gekozenGroepRelatieSoortMoeder.getPaddingRight(),
                    this.gekozenGroepRelatieSoortMoeder.getPaddingBottom());
        if (null != this.gekozenGroepRelatieSoortVader)
            this.gekozenGroepRelatieSoortVader.setPadding(this.gekozenGroepRelatieSoortVader.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp),
                    this.gekozenGroepRelatieSoortVader.getPaddingTop(),
                    this.gekozenGroepRelatieSoortVader.getPaddingRight(),
                    this.gekozenGroepRelatieSoortVader.getPaddingBottom());
        if (null != this.gekozenGroepRelatieSoortAnders)
            this.gekozenGroepRelatieSoortAnders.setPadding(this.gekozenGroepRelatieSoortAnders.getPaddingLeft() + (int) SchoolPraatModel.getDimensionFromResource(R.dimen.defaultPadding10dp),
                    this.gekozenGroepRelatieSoortAnders.getPaddingTop(),
                    this.gekozenGroepRelatieSoortAnders.getPaddingRight(),
                    this.gekozenGroepRelatieSoortAnders.getPaddingBottom());

        ////// Tekst instellen //////////////
        if (null != pushGeluidTitel) {
            TekstenHandler th = Factory.getTekstenHandlerInstance();
            Teksten tekst = (Teksten) th.getObjectByID(9); // geluid
            if (null != tekst) {
                pushGeluidTitel.setText(tekst.getTekst());
            }
        }

        // overlay opties voor agenda bestand
        this.agendaExportView = new KnoppenOverlay(getLayoutInflater(), 0);
        // Each button gets a label and an identifier string for the listener added later. Cancel
        // has an empty identifier.
        this.agendaExportView.setTekst("Welke agenda items wilt u opslaan in uw eigen agenda?");
        this.agendaExportView.addButton("Alle agenda items", "alleItems");
        this.agendaExportView.addButton("Selectie maken", "selectie");
        this.agendaExportView.addButton("Annuleer", "");

        // opties knop voor chat met de locale tekst
        this.chatGesprekkenOverzichtOpties = new KnoppenOverlay(getLayoutInflater(), 0);
        // Title and text come from app text ID 29 instead of literal strings. The start-chat
        // overlay below uses ID 49 the same way.
        this.chatGesprekkenOverzichtOpties.setTitelAndTekstUseingAppTekstID(29);
        this.chatGesprekkenOverzichtOpties.addButton("Chatten", "nieuw_gesprek");
        this.chatGesprekkenOverzichtOpties.addButton("Groepen beheren", "groepen_beheren");
        this.chatGesprekkenOverzichtOpties.addButton("Annuleer", "");

        this.startChatGesprekOpties = new KnoppenOverlay(getLayoutInflater(), 0);
        this.startChatGesprekOpties.setTitelAndTekstUseingAppTekstID(49);
        this.startChatGesprekOpties.addButton("Ok, ga verder", "ok_ga_verder");
        this.startChatGesprekOpties.addButton("Nee, nieuwe chat", "nee_nieuwe_chat");
        this.startChatGesprekOpties.addButton("Annuleer", "");

        TextView colofonTitel;
        // Shows the app name together with the app_version resource. This local variable hides the
        // colofonTitel field, which points at a different colofon line.
        colofonTitel = (TextView) findViewById(R.id.drawerMenuLinksColofonRegel1);

        if (null != colofonTitel) {
            colofonTitel.setText(SchoolPraatModel.getStringFromResources(R.string.schoolpraat_met_versie_nummer,
                    SchoolPraatModel.getStringFromResources(R.string.app_version)));
        }

        // Scales the 97-pixel base height by screen width over 320 and never goes below 97. A
        // 720-pixel screen gives 97 × 2.25 = 218.25, stored as 218, while a 240-pixel screen keeps
        // 97.
        if (null != logo) {
            int width = SchoolPraatModel.getWidthOfTheScreen();
            int defaultHeight = 97; // default

            // Bereken laagste hoogte
            double newHeight = 97 * ((double) width / (double) 320);

            newHeight = Math.max(defaultHeight, newHeight);
            logo.setMinimumHeight((int) newHeight);
        }


        // setData loads the school and preferences. setAdapters needs the school and creates
        // menuHandler. setViewStatusen reads menuHandler. setListeners registers the callbacks
        // last, once everything they touch exists.
        this.setData();
        this.setAdapters();
        this.setViewStatusen();
        this.setListeners();

        // The launching intent may already be the Twitter callback, and onNewIntent handles later
        // ones. handlePushMessage comes after setAdapters because it looks menus up in
        // navigatieAdapter.
        this.checkOAuthTwitter(this.getIntent());
        this.handlePushMessage();
    }

    /**
     * Unregisters from the static registries (DownloadHandler, CallCollector) and from the
     * handlers so no callback reaches this finished activity. Then every view, listener and string
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {

        // de activity wordt gedestroyed dan fragmenten ook
        if (null != this.collectionPagerAdapter) {
            this.collectionPagerAdapter.viewHasBeenDestroyed();
            this.collectionPagerAdapter = null;
        }

        // This removes the exact instance that setListeners added, so the field must still hold it
        // at this point.
        if (null != this.viewPagerOnpageChangeListener) {
            if (null != this.viewPager)
                this.viewPager.removeOnPageChangeListener(this.viewPagerOnpageChangeListener);

            this.viewPagerOnpageChangeListener = null;
        }

        if (null != this.navigatieAdapter) {
            this.navigatieAdapter.viewHasBeenDestroyed();
            this.navigatieAdapter = null;
        }

        if (null != this.pushGroepenAdapter) {
            this.pushGroepenAdapter.viewHasBeenDestroyed();
            this.pushGroepenAdapter = null;
        }

        if (null != this.downloadListener) {
            DownloadHandler.removeDownloadListener(this.downloadListener);
            this.downloadListener = null;
        }

        if (null != this.menuHandler) {
            this.menuHandler.removeBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
            this.menuHandler = null;
        }

        if (null != this.agendaExportView) {
            this.agendaExportView.instanceWillBeDestroyed();
            this.agendaExportView = null;
        }

        if (null != this.chatGesprekkenOverzichtOpties) {
            this.chatGesprekkenOverzichtOpties.instanceWillBeDestroyed();
            this.chatGesprekkenOverzichtOpties = null;
        }
        if (null != this.startChatGesprekOpties) {
            this.startChatGesprekOpties.instanceWillBeDestroyed();
            this.startChatGesprekOpties = null;
        }

        if (null != this.chatGroepAanmeldenOverlay) {
            this.chatGroepAanmeldenOverlay.instanceWillBeDestroyed();
            this.chatGroepAanmeldenOverlay = null;
        }

        if (null != this.callCollectorListener) {
            CallCollector.removeCallCollectorListener(callCollectorListener);
            this.callCollectorListener = null;
        }

        if (null != this.chatGesprekHandler) {
            this.chatGesprekHandler.removeHandlerListener(this.handlerListener);
            this.chatGesprekHandler = null;
        }

        // From here on the fields are null. The null checks found throughout the class tolerate a
        // late callback that arrives afterwards.
        this.school = null;
        this.drawerLayout = null;
        this.logo = null;
        this.navigatieKnop = null;
        this.navigatieBadge = null;
        this.optiesKnop = null;
        this.navigatieLijst = null;
        this.pushOptiesLijst = null;
        this.colofonContainer = null;
        this.welkomsBerichtContainer = null;
        this.viewPager = null;
        this.sharedPreferences = null;
        this.navigatieLijstClickListener = null;
        this.navigatieKnopClickListener = null;
        this.optiesKnopClickListener = null;
        this.colofonIconClickListener = null;
        this.welkomsBerichtClickListener = null;
        this.deelTitel = null;
        this.deelBestand = null;
        this.deelDescription = null;
        this.baseHandlerDataChangedListener = null;
        // push keuze
        this.pushGeluidAan = null;
        this.pushGeluidUit = null;
        this.drawerMenuLinks = null;
        this.drawerMenuRechts = null;
        this.schoolWijzigen = null;
        this.schoolWijzigenDevider = null;
        this.schoolWijzigenClickListener = null;

        // Groep keuze
        this.gekozenGroepNaam = null;
        this.gekozenGroepAnnuleren = null;
        this.gekozenGroepRelatieSoortLeerling = null;
        this.gekozenGroepRelatieSoortMoeder = null;
        this.gekozenGroepRelatieSoortVader = null;
        this.gekozenGroepRelatieSoortAnders = null;
        this.gekozenGroepRelatieSoortContainer = null;
        this.gekozenGroepNaamKind = null;
        this.gekozenGroepWachtwoord = null;
        this.gekozenGroepOpslaan = null;
        this.drawerRechtsStandaardOverzichtContainer = null;
        this.drawerRechtsGroepKeuzeContainer = null;

        this.pushOptiesLijstItemClickListenerMetWachtwoord = null;
        this.gekozenGroepAnnulerenClickListener = null;
        this.gekozenGroepOpslaanClickListener = null;
        this.pushGroepUitschrijvenButtonListener = null;

        this.pushGroepUitschrijven = null;
        this.stringJa = null;
        this.stringNee = null;
        this.mogelijkSupervisorWachtwoord = null;
        this.badgeRunnable = null;
        this.handlerListener = null;

        // Reset deze static member zodat deze bij nieuwe schoolactiviteit opgehaald kan worden
        SchoolPraatFragment.resetActieveMenuID();

        super.onDestroy();
    }

    /**
     * Later intents, such as the Twitter callback URI, arrive here and go through the same OAuth
     * check as the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        this.checkOAuthTwitter(intent);
    }

    /**
     * Only delegates to the superclass; this class restores no state of its own.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The menu listener is detached while paused and attached again in onResume, so menu updates
     * do not rebuild the pager in the background.
     */
    @Override
    protected void onPause() {
        if (null != this.menuHandler && null != this.baseHandlerDataChangedListener)
            this.menuHandler.removeBaseHandlerDataChangedListener(this.baseHandlerDataChangedListener);

        super.onPause();
    }

    @Override
    protected void onResume() {
        // On each resume this re-attaches the menu listener, clears the launcher badge count
        // through ShortcutBadger, refreshes all school data when the last load is too old, and
        // updates the push account when logged in through OAuth.
        super.onResume();

        if (null != this.menuHandler && null != this.baseHandlerDataChangedListener)
            this.menuHandler.setBaseHandlerDataChangedListener(this.baseHandlerDataChangedListener);

        // verwijder notificatie badge
        ShortcutBadger.removeCount(this);

        SharedPreferences sp = SchoolPraatModel.getSharedPreferences();

        if (null != sp) {
            // Controlleer of alles al is ingeladen
            long laatsteKeerGeladen = sp.getLong("laatste_keer_geladen", 0);

            // Als de laastste keer meer als 4 uur geleden is vernieuw alle data
            if (null != this.school && laatsteKeerGeladen < (System.currentTimeMillis() - 14400000L)) {

                // Vraag alle nieuwe informatie op.
                CallCollector.setExecuteImmediatlyAfterNumberOfActions(12);
                // The limit 14400000 ms is 4 × 60 × 60 × 1000. A missing laatste_keer_geladen
                // reads as 0 and so always passes while a school is set. CallCollector is given
                // the value 12 before the refresh requests below are queued.
                Factory.getSchoolHandlerInstance().controleerLogin();
                Factory.getSchoolHandlerInstance().haalPushInstellingen();
                Factory.getAgendaHandlerInstance(this.school.getVeldid()).haalAgendaOp();
                Factory.getInformatieHSHandlerInstance(this.school.getVeldid()).haalInformatieHSOp();
                Factory.getMediaAlbumHandlerInstance(this.school.getVeldid()).haalMediaAlbumOp();
                Factory.getMenuHandlerInstance(this.school.getVeldid()).haalMenuOp();
                Factory.getNieuwsHandlerInstance(this.school.getVeldid()).haalNieuwsOp();
                Factory.getPushGroepenHandlerInstance(this.school.getVeldid()).haalPushGroepenOp();
                Factory.getTeamHandlerInstance(this.school.getVeldid()).haalTeamOp();
                Factory.getVacaturesHandlerInstance(this.school.getVeldid()).haalVacaturesOp();
                Factory.getPushBerichtenHandlerInstance(this.school.getVeldid()).haalPushBerichtenOp();
                Factory.getBlogBerichtHandler(this.school.getVeldid()).haalBlogBerichtenOp(false);
                Factory.getChatGesprekHandler(this.school.getVeldid()).getDataFromTheServer(false);

            }

            ///// Push berichten inschakelen voor OAuthHandler //////////////
            OAuthHandler oh = Factory.getoAuthHandler();

            // A user logged in through OAuth gets the push account updated for this school. The
            // whitelist variant is used when the school has a whitelist, otherwise the chat
            // variant when chat is active. After an OAUTH_LOGIN response the same calls are made
            // with true instead of false.
            if (null != this.school && oh.isLoggedIn()) {
                if (this.school.usesWhitelist()) {
                    oh.updatePushAccountVoorSchoolMetWhitelist(this.school.getVeldid(), false);
                } else if (null != this.menuHandler && this.menuHandler.isChatModuleActief()) {
                    oh.updatePushAccountVoorSchoolMetChat(this.school.getVeldid(), false);
                }
            }
        }
    }

    /**
     * Starts a sign-up for a group. With a non-empty supervisor password stored for this school,
     * the request goes out at once with role Supervisor and child name nvt. Otherwise the right
     * drawer swaps to the form, titled with the group name, and the save button's tag gets the
     * group id for gekozenGroepOpslaanClickListener.
     */
    private void activeerPushGroepInschrijving(PushGroepen pushGroep) {
        if (null != pushGroep) {
            boolean doeShowKeuze = true;

            if (null != this.sharedPreferences && null != this.school) {

                // Check voor het wachtwoord
                String supervisorWachtWoord = this.sharedPreferences.getString("supervisorwachtwoord_" + this.school.getVeldid(), null);

                // Note the argument order of gekozenGroepOpslaan: password second, child name
                // third, role fourth.
                if (null != supervisorWachtWoord && !supervisorWachtWoord.isEmpty()) {
                    //Doe de inschrijving met het opgeslagen supervisor wachtwoord
                    this.gekozenGroepOpslaan(pushGroep.getVeldid(), supervisorWachtWoord, "nvt", "Supervisor");
                    doeShowKeuze = false;
                }
            }

            if (doeShowKeuze) {

                // Anders laat de in te vullen velden zien.
                SchoolPraatModel.setViewInvisibleWithGone(this.drawerRechtsStandaardOverzichtContainer);
                SchoolPraatModel.setViewVisible(this.drawerRechtsGroepKeuzeContainer);

                if (null != gekozenGroepNaam) {
                    this.gekozenGroepNaam.setText(SchoolPraatModel.getStringFromResources(R.string.log_in_voor_groepnaam, pushGroep.getNaam()));
                }

                // Sla de groepid op als tag
                if (null != gekozenGroepOpslaan) {
                    gekozenGroepOpslaan.setTag(pushGroep.getVeldid());
                }
            }
        }
    }

    /**
     * Remembers the group and asks for confirmation in the shared alert view with yes and no
     * buttons. pushGroepUitschrijvenButtonListener sends the request on yes. Without an alert view
     * nothing happens.
     */
    private void activeerPushGroepUitschrijving(PushGroepen pushGroep) {
        if (null != pushGroep && null != alertView) {
            this.pushGroepUitschrijven = pushGroep;

            // openen alert view ter bevestiging van het afmelden
            alertView.setTitel(SchoolPraatModel.getStringFromResources(R.string.groep_afmelden_titel, pushGroep.getNaam()));
            alertView.setTekst(SchoolPraatModel.getStringFromResources(R.string.groep_afmelden_tekst, pushGroep.getNaam()));
            alertView.addButton(this.stringJa, this.stringJa);
            alertView.addButton(this.stringNee, this.stringNee);
            alertView.setButtonClickListener(this.pushGroepUitschrijvenButtonListener);
            alertView.onOpenSluitActie();
        }
    }

    /**
     * showBadge is worked out again from the current menu items each time, so a menu update that
     * adds or removes a badge item switches the badge on or off.
     */
    private void checkBadgeSupport() {
        // controlleer of er menu items zijn die een badge ondersteuning verlangen
        this.showBadge = null != this.menuHandler && this.menuHandler.hasMenuItemWithBadge();

        // update de badge
        updateBadge();
    }

    /**
     * Second half of the OAuth flow. It runs only when not logged in yet and the intent data
     * starts with the callback URI given in loginToTwitter. The verifier is traded for an access
     * token on a background thread because that is a network call. Token, secret and the logged-in
     * flag are then saved for setTwitterDialog. Any exception is printed and the flag stays unset.
     */
    private void checkOAuthTwitter(Intent intent) {
        if (null != intent && !this.isTwitterLoggedInAlready()) {
            Uri uri = intent.getData();

            if (null != uri && uri.toString().startsWith("oauth://schoolpraatschoolspecifiekcallback")) {
                // algemene URI
                final String verifier = uri.getQueryParameter("oauth_verifier");

                try {
                    // Start een nieuwe thread (voorkomt main thread vast)
                    Thread t = new Thread(() -> {
                        try {
                            if (null != sharedPreferences) {
                                if (null == twitter)
                                    initTwitter();

                                // requestToken is only held in memory, so it has to come from
                                // loginToTwitter in this same activity instance.
                                if (null != twitter) {
                                    // Stuur terug naar Twitter met een verificatie code.
                                    accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

                                    // Sla de verificatie code op.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("oauth_token", accessToken.getToken());
                                    editor.putString("oauth_token_secret", accessToken.getTokenSecret());

                                    // Sla de status van ingelogd bij Twitter op
                                    editor.putBoolean("isTwitterLogedIn", true);
                                    editor.apply();

                                    SchoolPraatModel.makeToast("Je kan nu berichten versturen", false);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    t.start();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the right drawer to its overview and empties the form: the relation choice is
     * cleared and the password and child name are blanked. It runs on cancel, on back while the
     * form shows, before the drawer opens and after a successful sign-up response.
     */
    private void deactiveerPushGroepInschrijving() {
        SchoolPraatModel.setViewInvisibleWithGone(this.drawerRechtsGroepKeuzeContainer);
        SchoolPraatModel.setViewVisible(this.drawerRechtsStandaardOverzichtContainer);

        // Leeg alles
        if (null != this.gekozenGroepRelatieSoortContainer) {
            this.gekozenGroepRelatieSoortContainer.clearCheck();
        }

        if (null != this.gekozenGroepWachtwoord) {
            this.gekozenGroepWachtwoord.setText("");
        }

        if (null != this.gekozenGroepNaamKind) {
            this.gekozenGroepNaamKind.setText("");
        }
    }

    /**
     * Works only in share mode with a title set. The HTML description is turned into plain text
     * for the body.
     */
    private void deelEmail() {
        if (null != this.deelTitel && !this.isNormaleOptieActie) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, deelTitel);

            // Bepaal tekst
            String text = Html.fromHtml(deelDescription).toString();
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);

            if (null != this.deelBestand) {
                // Controleer of bestand bestaat voor koppelen.
                File f = new File(deelBestand);

                // An existing file is attached through a content URI built from the package name,
                // the Base64 of its absolute path with slashes turned into dashes so it stays a
                // single path segment, and the file name plus .jpg. A missing file is simply left
                // out.
                if (f.isFile()) {
                    // maak uri
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + getApplicationContext().getPackageName() + "/" + SchoolPraatModel.base64EncodeString(f.getAbsolutePath()).replace("/", "-") + "/" + f.getName() + ".jpg"));
                }
            }

            // The message/rfc822 type limits the chooser to mail apps.
            emailIntent.setType("message/rfc822");

            this.setStopTheFinishOfAnActiviy(true);
            startActivity(Intent.createChooser(emailIntent, "Verstuur email"));
        }
    }

    /**
     * With stored tokens the tweet dialog opens at once. Otherwise the browser login starts, and
     * after logging in the user must choose Twitter again, because checkOAuthTwitter only saves
     * the tokens and shows a toast.
     */
    private void deelTwitter() {
        if (null != this.deelTitel && !this.isNormaleOptieActie) {
            // Kijk of gebruiker al hebt ingelogt.
            if (this.isTwitterLoggedInAlready()) {
                this.setTwitterDialog();
            } else {

                //// zet loginscherm van twitter.
                this.loginToTwitter();

            }
        }
    }

    /**
     * Checks the form and then sends a sign-up. isCallActive blocks a second submit while a
     * request is pending. It is reset here when the check fails, and otherwise by the 50b response
     * or the no-internet callback. The keyboard is closed first in every case.
     */
    private void gekozenGroepOpslaan(int groepID, String wachtwoord, String naamKip, String leerlingSoort) {
        SchoolPraatModel.closeOnScreenKeyboard();

        if (!this.isCallActive) {
            this.isCallActive = true;
            StringBuilder sb = new StringBuilder();

            // Controleer velden
            if (naamKip == null || naamKip.isEmpty()) {
                sb.append("- ");
                sb.append(SchoolPraatModel.getStringFromResources(R.string.naam_leerling));
                sb.append("\n");
            }

            if (leerlingSoort == null || leerlingSoort.isEmpty()) {
                sb.append("- ");
                sb.append(SchoolPraatModel.getStringFromResources(R.string.relatie_tot_leerling));
                sb.append("\n");
            }

            if (wachtwoord == null || wachtwoord.isEmpty()) {
                sb.append("- ");
                sb.append(SchoolPraatModel.getStringFromResources(R.string.wachtwoord_));
                sb.append("\n");
            }

            // Each empty field has added a line such as "- <label>". Example: missing name and
            // password gives two lines, shown in the alert after colons are stripped from the
            // labels.
            if (sb.length() == 0) {
                // Doe push update
                this.inschrijvenVoorBlogGroep(groepID, naamKip, leerlingSoort, wachtwoord);
            } else {
                this.isCallActive = false;
                this.makeAlertViewWithOnlyAnOKButton(
                        SchoolPraatModel.getStringFromResources(
                                R.string.velden_vergeten_titel),
                        SchoolPraatModel.getStringFromResources(
                                R.string.velden_vergeten_tekst),
                        sb.toString().replaceAll(":", ""), null);
            }
        }
    }

    /**
     * Handles a notification stored in preferences. With KEY_PUSH_DATA present, the JSON is read
     * and a positive data.menuid selects that menu. Example: menuid 7 found at list row 3 shows
     * pager page 2. With only a message, the message is shown in an alert and both keys are
     * removed. The data branch leaves both keys in place.
     */
    private void handlePushMessage() {

        if (null != this.sharedPreferences) {
            if (this.sharedPreferences.contains("KEY_PUSH_MESSAGE")) {
                if (this.sharedPreferences.contains("KEY_PUSH_DATA")) {
                    JSONObject jsonData = JSON.getJSONObjectFromString(this.sharedPreferences.getString("KEY_PUSH_DATA", ""));

                    if (JSON.hasKey(jsonData, "module")) {
                        JSONObject data;
                        int menuID = 0;

                        if (JSON.hasKey(jsonData, "data")) {
                            data = JSON.getJSONObjectFromData(jsonData, "data");

                            if (JSON.hasKey(data, "menuid")) {
                                menuID = JSON.getIntFromJSONObject(data, "menuid");
                            }
                        }

                        // menuID stays 0 when module, data or menuid is absent, and then no page
                        // is selected.
                        if (menuID > 0) {
                            if (null != navigatieAdapter) {
                                int position = this.navigatieAdapter.getPositionViaMenuId(menuID);
                                navigatieAdapter.setGekozenMenuPositie(position);
                                Menu menu = (Menu) navigatieAdapter.getItem(position);

                                // als menu bestaat dan kan er op geklikt worden
                                if (null != menu) {
                                    if (null != viewPager) {
                                        viewPager.setCurrentItem(position - 1);
                                    }
                                }
                            }
                        }
                    }

                } else {
                    String melding = this.sharedPreferences.getString("KEY_PUSH_MESSAGE", "");

                    SchoolPraatModel.makeAlertViewWithOnlyAnOKButton(R.string.notificatie_bericht, melding);

                    // Verwijder na weergave
                    SharedPreferences.Editor e = this.sharedPreferences.edit();
                    e.remove("KEY_PUSH_MESSAGE");
                    e.remove("KEY_PUSH_DATA");
                    e.apply();
                }
            }
        }
    }

    /**
     * Uses twitter4j's shared singleton. Its setOAuthConsumer throws IllegalStateException once a
     * consumer is set, so a second call in the same process ends in the empty catch.
     */
    private void initTwitter() {
        this.twitter = TwitterFactory.getSingleton();

        // negeer: de consumer is mogelijk al ingesteld
        try {
            this.twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * The flag is written only by checkOAuthTwitter after a successful token exchange, and it is
     * read per device, not per school.
     */
    private boolean isTwitterLoggedInAlready() {
        return null != sharedPreferences && sharedPreferences.getBoolean("isTwitterLogedIn", false);
    }

    /**
     * First half of OAuth. A request token is fetched off the main thread, then the authentication
     * URL opens in a browser on the UI thread. The callback URI must keep the prefix that
     * checkOAuthTwitter tests.
     */
    private void loginToTwitter() {
        if (null == this.twitter)
            this.initTwitter();

        Thread t = new Thread(() -> {
            try {
                // request
                if (null != twitter) {
                    requestToken = twitter.getOAuthRequestToken("oauth://schoolpraatschoolspecifiekcallback");

                    runOnUiThread(() -> {
                        setStopTheFinishOfAnActiviy(true);
                        startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri
                                .parse(requestToken
                                        .getAuthenticationURL())));
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
    }

    /**
     * Connects the pager and both drawer lists to the school's handlers; here the handlers are
     * keyed by school.getID(). The pager gets a sorted copy of the menus without a leading ID-0
     * menu, while the navigation list gets a full copy. That gives the row = page + 1 mapping used
     * by navigation and onPageSelected. With no menus the pager gets no adapter.
     */
    private void setAdapters() {
        if (null != this.school) {
            this.menuHandler = Factory.getMenuHandlerInstance(this.school.getID());
            this.navigatieAdapter = new NavigatieAdapter(this.school);
            this.pushGroepenAdapter = new PushGroepenAdapter(this.school);
            this.collectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
            menuHandler.setBaseHandlerDataChangedListener(this.baseHandlerDataChangedListener);

            if (null != this.viewPager) {
                // Haal alle menus op
                List<BaseObject> menus = menuHandler.getAllObjectsSortedCloned();

                if (null != menus && menus.size() > 0) {
                    // haal het eerste item op en verwijder dit
                    Menu menu = (Menu) menus.get(0);

                    // The ID-0 menu is dropped only when it comes first.
                    // baseHandlerDataChangedListener applies the same rule to later updates.
                    if (null != menu && menu.getID() == 0) {
                        // verwijder het menu met id 0 indien aanwezig.
                        menus.remove(0);
                    }

                    this.collectionPagerAdapter.setMenus(menus);
                    this.viewPager.setAdapter(this.collectionPagerAdapter);
                }
            }

            if (null != this.navigatieLijst) {
                this.navigatieAdapter.setBaseHandlerDataChangedListener(menuHandler);
                this.navigatieAdapter.setObjects(menuHandler.getAllObjectsSortedCloned());
                this.navigatieLijst.setAdapter(this.navigatieAdapter);

                // Controleer of er badges nodig zijn
                this.checkBadgeSupport();
            }

            if (null != this.pushOptiesLijst) {
                // haal de push groepen handler op
                PushGroepenHandler pgh = Factory.getPushGroepenHandlerInstance(this.school.getID());

                this.pushGroepenAdapter.setBaseHandlerDataChangedListener(pgh);
                this.pushGroepenAdapter.setObjects(pgh.getAllObjectsSortedCloned());
                this.pushOptiesLijst.setAdapter(this.pushGroepenAdapter);
            }

        }
    }

    /**
     * Puts both header buttons in normal mode and loads the yes/no labels, the active school and
     * the preferences. It also ticks the saved push-sound choice, which defaults to on. A
     * non-empty inactive-menu background colour is applied to both drawers, together with the text
     * colours below.
     */
    private void setData() {
        this.isNormaleNavigatieActie = true;
        this.isNormaleOptieActie = true;

        this.stringJa = SchoolPraatModel.getStringFromResources(R.string.yes);
        this.stringNee = SchoolPraatModel.getStringFromResources(R.string.no);

        this.school = Factory.getSchoolHandlerInstance().getActieveSchool();
        this.sharedPreferences = SchoolPraatModel.getSharedPreferences();

        if (null != this.sharedPreferences) {
            // Zet push geluid instellen
            boolean pushGeluid = sharedPreferences.getBoolean("pushsound", true);

            if (pushGeluid) {
                if (null != this.pushGeluidAan)
                    this.pushGeluidAan.setChecked(true);
            } else {
                if (null != this.pushGeluidUit)
                    this.pushGeluidUit.setChecked(true);
            }
        }

        if (null != this.school) {
            this.chatGesprekHandler = Factory.getChatGesprekHandler(this.school.getVeldid());

            if (null != this.school.getMenu_nietactief_bg() && !this.school.getMenu_nietactief_bg().equals("")) {
                if (null != this.drawerMenuLinks)
                    this.drawerMenuLinks.setBackgroundColor(SchoolPraatModel.getColorIntegerFromRGBString(this.school.getMenu_nietactief_bg()));

                if (null != this.drawerMenuRechts)
                    this.drawerMenuRechts.setBackgroundColor(SchoolPraatModel.getColorIntegerFromRGBString(this.school.getMenu_nietactief_bg()));

                // For the text colour 57,57,57 the colofon button gets icon_info. setTextColor
                // gives the radio buttons a matching drawable for the same value.
                if ("57,57,57".equals(this.school.getMenu_nietactief_tekst())) {
                    // zet colofon icoon correct
                    ImageView colofonKnop = (ImageView) findViewById(R.id.drawerMenuLinksColofonKnop);

                    if (null != colofonKnop) {
                        colofonKnop.setImageDrawable(ImageManager.fetchDrawableResource(R.drawable.icon_info));
                    }
                }

                // set tekst kleuren
                int kleur;

                if (null != this.school.getMenu_nietactief_tekst() && !this.school.getMenu_nietactief_tekst().equals("")) {
                    kleur = SchoolPraatModel.getColorIntegerFromRGBString(this.school.getMenu_nietactief_tekst());
                } else {
                    kleur = SchoolPraatModel.getColorFromResources(R.color.white); // default kleur
                }

                // One colour goes to the settings header, the school change option, the sound
                // title and choices, and both push texts. White is used when the school sets no
                // text colour.
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsInstellingen));
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzeSchoolWijzigen));
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzePushGeluid));
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzePushGeluidKeuzeAan));
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzePushGeluidKeuzeUit));

                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzePushberichten));
                this.setTextColor(kleur, findViewById(R.id.drawerMenuRechtsKeuzePushberichtenText));
            }
        }

        // verberg school wijzigen
        SchoolPraatModel.setViewInvisibleWithGone(this.schoolWijzigen);
        SchoolPraatModel.setViewInvisibleWithGone(this.schoolWijzigenDevider);
    }

    /**
     * Colours any TextView, which includes a RadioButton. For the 57,57,57 text colour it also
     * gives radio buttons the checkbox_selector_op_wit drawable.
     */
    private void setTextColor(int kleur, View view) {
        if (null != view) {
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextColor(kleur);
            }

            if (view instanceof RadioButton && null != this.school && null != this.school.getMenu_nietactief_tekst()) {
                //// Zet wit icoons als tekst kleur zwart is.
                if (this.school.getMenu_nietactief_tekst().equals("57,57,57")) {
                    RadioButton rb = (RadioButton) view;
                    rb.setButtonDrawable(R.drawable.checkbox_selector_op_wit);
                }
            }
        }
    }

    /**
     * Registers every listener field. The navigation button, options button, colofon, welcome,
     * school change, cancel, sound and save views go through setOnClickListener; lists, pager,
     * chat handler and CallCollector follow below.
     */
    private void setListeners() {
        DownloadHandler.addDownloadListener(this.downloadListener);

        this.setOnClickListener(this.navigatieKnop, this.navigatieKnopClickListener);
        this.setOnClickListener(this.optiesKnop, this.optiesKnopClickListener);
        this.setOnClickListener(R.id.drawerMenuLinksColofonKnop, this.colofonIconClickListener);
        this.setOnClickListener(R.id.drawerCenterWelkomsKnopVerder, this.welkomsBerichtClickListener);
        this.setOnClickListener(this.schoolWijzigen, this.schoolWijzigenClickListener);

        this.setOnClickListener(this.gekozenGroepAnnuleren, this.gekozenGroepAnnulerenClickListener);
        this.setOnClickListener(this.pushGeluidAan, this.pushGeluidCheckedChangeListener);
        this.setOnClickListener(this.pushGeluidUit, this.pushGeluidCheckedChangeListener);
        this.setOnClickListener(this.gekozenGroepOpslaan, this.gekozenGroepOpslaanClickListener);

        if (null != this.navigatieLijst)
            this.navigatieLijst.setOnItemClickListener(this.navigatieLijstClickListener);

        if (null != this.viewPager)
            this.viewPager.addOnPageChangeListener(this.viewPagerOnpageChangeListener);

        // The push group list gets an item listener only for schools whose group choice needs a
        // password; for other schools tapping a group does nothing here.
        if (null != this.pushOptiesLijst) {
            // Kijk of keuze groep wachtwoord vereist heeft
            if (null != this.school && this.school.isGroepsKeuzeMetWachtwoord()) {
                this.pushOptiesLijst.setOnItemClickListener(this.pushOptiesLijstItemClickListenerMetWachtwoord);
            }
        }

        if (null != this.chatGesprekHandler)
            this.chatGesprekHandler.setHandlerListener(this.handlerListener);

        CallCollector.addCallCollectorListener(callCollectorListener);
    }

    /**
     * The menu list and the colofon share the left drawer, so showing one hides the other.
     */
    private void setMenuLijstZichtbaar() {
        SchoolPraatModel.setViewInvisibleWithGone(this.colofonContainer);

        SchoolPraatModel.setViewVisible(this.navigatieLijst);
    }

    /**
     * Sets the header logo. Without a pending download, the app logo is fetched scaled to the
     * screen width and a height of 97 × width / 320, at least 97. With one, the download is
     * started, and downloadListener calls this method again when it completes.
     */
    private void setSchoolLogo() {
        if (null != this.school && null != this.logo) {
            Download dLogo = this.school.getDownloadLogo();

            // Geen download nodig
            if (null == dLogo) {
                // download de school logo via de app
                if (null != this.school.getLogoApp() && !this.school.getLogoApp().equals("")) {
                    int width = SchoolPraatModel.getWidthOfTheScreen();
                    int defaultHeight = 97; // default

                    // Bereken laagste hoogte
                    double newHeight = 97 * ((double) width / (double) 320);

                    newHeight = Math.max(defaultHeight, newHeight);
                    this.logo.setMinimumHeight((int) newHeight);
                    ImageManager.fetchBitmapScaledThreaded(this.school.getLogoApp(), width, (int) newHeight, false, this.logo);
                }
            } else {
                DownloadHandler.downloadFile(dLogo);
            }
        }
    }

    /**
     * Builds the tweet dialog prefilled with the share title. When the share file exists it shows
     * a 100dp preview. Otherwise the photo label and image are made INVISIBLE, so they keep their
     * space.
     */
    private void setTwitterDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.twitterlayout);
        dialog.setTitle("Tweet");

        EditText ET = (EditText) dialog.findViewById(R.id.tweetTekst);
        ET.setText(this.deelTitel);

        if (null != this.deelBestand) {

            // Controleer of het deelbestand bestaat.
            File f = new File(this.deelBestand);

            if (f.isFile()) {
                ImageView iv = (ImageView) dialog.findViewById(R.id.tweetImage);
                if (null != iv) {
                    ImageManager.fetchBitmapScaledThreaded(this.deelBestand, SchoolPraatModel.dpToPx(100), 0, iv);
                }
            } else {
                dialog.findViewById(R.id.tweetFoto).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.tweetImage).setVisibility(View.INVISIBLE);
            }
        } else {
            dialog.findViewById(R.id.tweetFoto).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.tweetImage).setVisibility(View.INVISIBLE);
        }

        dialog.findViewById(R.id.tweetOK).setOnClickListener(new View.OnClickListener() {
            private String tweetText;

            @Override
            public void onClick(View v) {
                this.tweetText = ((EditText) dialog.findViewById(R.id.tweetTekst)).getText().toString();

                // The limit is checked on the edited text. Example: 150 characters shows a toast
                // naming 150, and nothing is sent.
                if (tweetText.length() > 140) {

                    SchoolPraatModel.makeToast("De tweet is " + this.tweetText.length() + " karakters terwijl die maar 140 karakters mag zijn", false);
                } else {
                    SchoolPraatModel.setViewVisible(dialog.findViewById(R.id.tweetProgressContainter));

                    // Posting runs off the main thread with a new client built from the stored
                    // token and secret, not the shared singleton, and attaches the share file
                    // again if it still exists. On TwitterException a toast is shown and the
                    // dialog stays open.
                    Thread t = new Thread(() -> {
                        try {
                            if (sharedPreferences != null) {
                                ConfigurationBuilder cb = new ConfigurationBuilder();
                                cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY"); // ConsumerKey
                                cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET"); // Secret

                                String token = sharedPreferences.getString("oauth_token", "");
                                String secret = sharedPreferences.getString("oauth_token_secret", "");

                                // Maak toegang token aan
                                AccessToken AT = new AccessToken(token, secret);
                                Twitter tRealTwitter = new TwitterFactory(cb.build()).getInstance(AT);

                                StatusUpdate SU = new StatusUpdate(this.tweetText);

                                // Als er een deelbestand is koppel deze aan de tweet
                                if (null != deelBestand && new File(deelBestand).isFile()) {
                                    SU.setMedia(new File(deelBestand));
                                }

                                tRealTwitter.updateStatus(SU);

                                SchoolPraatModel.makeToast("Tweet is verstuurd", true);
                                dialog.dismiss();
                            }
                        } catch (final TwitterException te) {
                            SchoolPraatModel.makeToast("Er is wat fout gegaan, probeer het later nogmaals", false);
                            te.printStackTrace();
                        }
                    });
                    t.start();
                }
            }
        });

        dialog.findViewById(R.id.tweetCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Sets the logo and hides the welcome message once it has been dismissed for this school. It
     * also locks the drawers closed and fills the colofon and push texts from TekstenHandler.
     */
    private void setViewStatusen() {

        // school logo zetten
        this.setSchoolLogo();

        // Controlleer op het welkom bericht voor de eerste keer.
        if (null != this.sharedPreferences && null != this.school && this.sharedPreferences.getBoolean("Welkom_school_" + this.school.getVeldid() + "_geweest", false)) {
            // verberg het bericht
            SchoolPraatModel.setViewInvisibleWithGone(this.welkomsBerichtContainer);
        }

        // Vergrendel de drawer
        if (null != this.drawerLayout) {
            // LOCK_MODE_LOCKED_CLOSED stops swipe gestures from opening the drawers. The
            // openDrawer calls from the header buttons still work.
            this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            this.drawerLayout.setFocusableInTouchMode(false);
        }

        TekstenHandler th = Factory.getTekstenHandlerInstance();
        Teksten tekst;

        // colofon

        tekst = (Teksten) th.getObjectByID(6);
        if (null != tekst && null != this.colofonTitel && null != this.colofonTekst) {
            this.colofonTitel.setText(tekst.getTitel());
            this.colofonTekst.setText(tekst.getTekst());
        }

        // check voor whitelist als blog actief is en chat niet
        if (null != this.school && this.school.usesWhitelist() && null != menuHandler && this.menuHandler.isBlogModuleActief() && !this.menuHandler.isChatModuleActief()) {
            // Whitelist schools with blog but no chat, and any school with chat, hide the push
            // group list and the welcome message and take their push texts from IDs 45 and 42.
            // Other schools use ID 3.
            SchoolPraatModel.setViewInvisibleWithGone(R.id.drawerMenuRechtsdrawerMenuRechtsPushOpties);
            tekst = (Teksten) th.getObjectByID(45);
            SchoolPraatModel.setViewInvisibleWithGone(this.welkomsBerichtContainer);
        } else if (null != menuHandler && this.menuHandler.isChatModuleActief()) {
            SchoolPraatModel.setViewInvisibleWithGone(R.id.drawerMenuRechtsdrawerMenuRechtsPushOpties);
            tekst = (Teksten) th.getObjectByID(42);
            SchoolPraatModel.setViewInvisibleWithGone(this.welkomsBerichtContainer); // geen welkomsbericht in chatten
        } else {
            tekst = (Teksten) th.getObjectByID(3);
        }

        if (null != tekst && null != this.keuzePushberichtenText && null != this.keuzePushberichtenTitel) {
            this.keuzePushberichtenText.setText(tekst.getTekst());
            this.keuzePushberichtenTitel.setText(tekst.getTitel());
        }

        // voeg footer toe zodat er ruimte is
        if (null != pushOptiesLijst) {
            // The footer height is 15dp converted to pixels, times three: 45 pixels at density 1,
            // 90 at density 2.
            View view = new View(this);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SchoolPraatModel.dpToPx(15) * 3));
            pushOptiesLijst.addFooterView(view);
        }

    }

    private void updateNavigatieAdapter() {
        if (null != this.navigatieAdapter) {
            this.navigatieAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Switches the left drawer between the colofon and the menu list, based on whether the colofon
     * is visible now.
     */
    private android.view.View.OnClickListener colofonIconClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (null != colofonContainer) {
                if (colofonContainer.getVisibility() == View.VISIBLE) {
                    setMenuLijstZichtbaar();
                } else {
                    SchoolPraatModel.setViewVisible(colofonContainer);
                    SchoolPraatModel.setViewInvisibleWithGone(navigatieLijst);
                }
            }
        }
    };

    /**
     * Only the callback for a completed, already handled download does anything. When it succeeded
     * and its identifier equals the school's online logo, setSchoolLogo runs again on the UI
     * thread.
     */
    private com.elrerel.listeners.DownloadListener downloadListener = new com.elrerel.listeners.DownloadListener() {
        @Override
        public void downloadProgress(Download download, int totalFileDownloaded) {
        }

        @Override
        public boolean fileDownloaded(Download download) {
            return false;
        }

        @Override
        public void fileDownloadedButAlreadyHandled(Download download) {
            if (null != download && null != download.getIdentifier() && download.isGelukt()) {
                // Kijk of het logo is
                if (null != school && school.getLogoOnline().equals(download.getIdentifier())) {
                    runOnUiThread(() -> setSchoolLogo());
                }
            }
        }

        @Override
        public void fileRegisterdToBeDownloaded(Download download) {
        }
    };

    /**
     * In normal mode it shows the menu list rather than the colofon and opens the left drawer.
     * Otherwise it runs the full back sequence of backAction.
     */
    private android.view.View.OnClickListener navigatieKnopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (isNormaleNavigatieActie) {
                if (null != drawerLayout) {

                    // Voordat de lijst zichtbaar wordt gemaakt zorg er wel voor dat andere opties
                    // weer dicht gaan
                    setMenuLijstZichtbaar();

                    // Open de linker drawer
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            } else {
                backAction();
            }
        }
    };

    /**
     * Marks the tapped row as chosen, closes the left drawer and shows pager page row − 1.
     * Example: row 1 shows page 0. A row whose item is null is only marked.
     */
    private android.widget.AdapterView.OnItemClickListener navigatieLijstClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != navigatieAdapter) {
                navigatieAdapter.setGekozenMenuPositie(position);

                Menu menu = (Menu) navigatieAdapter.getItem(position);

                // als menu bestaat dan kan er op geklikt worden
                if (null != menu) {
                    // Sluit de navigatie drawer
                    if (null != drawerLayout && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }

                    if (null != viewPager) {
                        viewPager.setCurrentItem(position - 1);
                    }
                }
            }
        }
    };

    /**
     * In normal mode it resets the group form and opens the right drawer. Otherwise, when the
     * window has an options panel and the button is in share mode, the options menu opens. Export
     * and chat modes, and windows without the panel, go straight to onPrepareOptionsMenu(null).
     */
    private android.view.View.OnClickListener optiesKnopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (isNormaleOptieActie) {
                if (null != drawerLayout) {
                    //// Reset de groep keuze
                    deactiveerPushGroepInschrijving();

                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            } else {
                Window window = getWindow();

                if (null != window) {
                    // Als er een options panel is
                    if (window.hasFeature(Window.FEATURE_OPTIONS_PANEL)) {
                        // Als de actie te maken heeft met agendaItems opslaan of chat
                        if (isAgendaExport || isChatClick) {
                            onPrepareOptionsMenu(null);
                        } else {
                            openOptionsMenu();
                        }
                    } else {
                        onPrepareOptionsMenu(null);
                    }
                } else {
                    onPrepareOptionsMenu(null);
                }
            }
        }
    };

    /**
     * Stores a per-school flag so setViewStatusen hides the message on later starts. The message
     * is hidden at once even without preferences.
     */
    private android.view.View.OnClickListener welkomsBerichtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (null != sharedPreferences && null != school) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("Welkom_school_" + school.getVeldid() + "_geweest", true);
                editor.apply();
            }

            SchoolPraatModel.setViewInvisibleWithGone(welkomsBerichtContainer);
        }
    };

    private ViewPager.OnPageChangeListener viewPagerOnpageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {

        }

        // Tells the new page's fragment it has focus, then mirrors the page in the navigation list
        // at row pos + 1. performItemClick runs navigatieLijstClickListener, which marks the row
        // and sets the pager to the page already showing.
        @Override
        public void onPageSelected(int pos) {

            if (null != collectionPagerAdapter) {
                // Nieuwe pagina geselecteerd stuur it door naar fragement
                SchoolPraatFragment fragment = (SchoolPraatFragment) collectionPagerAdapter.getItem(pos);

                if (null != fragment)
                    fragment.fragmentIsMainFocus();
            }

            /// Selecteer ook in de navigatiemenu zodat de gebruiker altijd kan zien waar hij is
            if (null != navigatieLijst) {
                View v = getViewByPosition(pos + 1, navigatieLijst);

                if (null != v) {
                    navigatieLijst.performItemClick(v, pos + 1, v.getId());
                }

                navigatieLijst.setSelection(pos + 1);
            }
        }

        // Returns the row view at an adapter position: a visible child when it is on screen,
        // otherwise a new view from the adapter. Example: first visible 2 with 4 children covers
        // rows 2 to 5, so row 3 is child 1 and row 7 is built new.
        private View getViewByPosition(int pos, ListView listView) {
            if (null != listView) {
                int firstListItemPosition = listView.getFirstVisiblePosition();
                int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

                if (pos < firstListItemPosition || pos > lastListItemPosition) {
                    if (null != listView.getAdapter())
                        return listView.getAdapter().getView(pos, null, listView);
                } else {
                    final int childIndex = pos - firstListItemPosition;
                    return listView.getChildAt(childIndex);
                }
            }

            return null;
        }
    };

    /**
     * Runs when the menu handler's data changes, and does its UI work through runOnUiThread. Badge
     * support is checked again. When menus exist, the pager adapter is reset and the current page
     * is kept if it still exists. Example: on page 4, a new list of 6 pages keeps page 4, while a
     * list of 3 does not restore it.
     */
    private BaseHandlerDataChangedListener baseHandlerDataChangedListener = new BaseHandlerDataChangedListener() {
        @Override
        public void objectArrayHasChanged(List<BaseObject> objects) {
            runOnUiThread(() -> {
                //// Update badges
                checkBadgeSupport();
            });

            // Kijk of er meer dan 0 menuitems zijn
            if (null != objects && null != collectionPagerAdapter && objects.size() > 0) {
                Menu menu = (Menu) objects.get(0);

                // Als er een menu is met ID nul dan opruimen deze kan niet op het scherm worden getoond.
                if (null != menu && menu.getID() == 0) {
                    // This removes the entry from the list the handler passed in, not from a copy
                    // made here.
                    objects.remove(0);
                }

                runOnUiThread(() -> {
                    collectionPagerAdapter.setMenus(objects);

                    if (null != viewPager) {
                        int tempPos = viewPager.getCurrentItem();
                        viewPager.setAdapter(collectionPagerAdapter);

                        // Bied reset naar vorige view
                        if (collectionPagerAdapter.getCount() > tempPos) {
                            viewPager.setCurrentItem(tempPos);
                        }

                    }

                    collectionPagerAdapter.notifyDataSetChanged();
                });
            }
        }
    };

    /**
     * Saves the push-sound choice on a click. Only a button that ends up checked writes, so
     * pushsound becomes true for Aan and false for Uit.
     */
    private View.OnClickListener pushGeluidCheckedChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != view && null != sharedPreferences) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                boolean value = ((RadioButton) view).isChecked();

                switch (view.getId()) {
                    case R.id.drawerMenuRechtsKeuzePushGeluidKeuzeAan:
                        if (value) {
                            editor.putBoolean("pushsound", true);
                        }
                        break;

                    case R.id.drawerMenuRechtsKeuzePushGeluidKeuzeUit:
                        if (value) {
                            editor.putBoolean("pushsound", false);
                        }
                }

                // sla de nieuwe voorkeur op
                editor.apply();
            }
        }
    };

    /**
     * Opens StartActivity with schoolkeuze set to true. setData hides the view this listener is
     * attached to.
     */
    private View.OnClickListener schoolWijzigenClickListener = view -> {
        Intent intent = new Intent(SchoolActivity.this, StartActivity.class);
        intent.putExtra("schoolkeuze", true);
        startActivity(intent);
    };

    /**
     * Tapping a group that is already ticked asks to sign off; tapping an unticked one starts a
     * sign-up.
     */
    private AdapterView.OnItemClickListener pushOptiesLijstItemClickListenerMetWachtwoord = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (null != pushGroepenAdapter) {
                PushGroepen pushgroep = (PushGroepen) pushGroepenAdapter.getItem(position);

                if (null != pushgroep) {
                    if (pushGroepenAdapter.isGroepAangevinkt(position)) {
                        // Activeer de uitschrijving voor deze push groep
                        activeerPushGroepUitschrijving(pushgroep);
                    } else {
                        // Activeer de inschrijving voor deze push groep
                        // Controleer of we het wachtwoord al hebben anders om vragen.
                        activeerPushGroepInschrijving(pushgroep);
                    }
                }
            }
        }
    };

    private View.OnClickListener gekozenGroepAnnulerenClickListener = view -> deactiveerPushGroepInschrijving();

    /**
     * Reads the group id from the save button's tag, set by activeerPushGroepInschrijving, and the
     * password and child name from the form. The checked radio button becomes the role text sent
     * to the server. With none checked the role stays null, and the check in gekozenGroepOpslaan
     * lists it as missing.
     */
    private View.OnClickListener gekozenGroepOpslaanClickListener = new View.OnClickListener() {
        //// Push groep keuze

        @Override
        public void onClick(View view) {
            // Haal het groep id op van de tag
            int gekozenGroepID = (null != gekozenGroepOpslaan) ? (Integer) gekozenGroepOpslaan.getTag() : 0;
            String wachtwoord = (null != gekozenGroepWachtwoord) ? gekozenGroepWachtwoord.getText().toString() : null;
            String naamKip = (null != gekozenGroepNaamKind) ? gekozenGroepNaamKind.getText().toString() : null;
            String leerlingSoort = null;

            // Controleer de selectie van de radiobuttons
            if (null != gekozenGroepRelatieSoortLeerling && gekozenGroepRelatieSoortLeerling.isChecked()) {
                leerlingSoort = "Leerling zelf";
            }

            if (null != gekozenGroepRelatieSoortMoeder && gekozenGroepRelatieSoortMoeder.isChecked()) {
                leerlingSoort = "Moeder";
            }

            if (null != gekozenGroepRelatieSoortVader && gekozenGroepRelatieSoortVader.isChecked()) {
                leerlingSoort = "Vader";
            }

            if (null != gekozenGroepRelatieSoortAnders && gekozenGroepRelatieSoortAnders.isChecked()) {
                leerlingSoort = "Anders";
            }

            gekozenGroepOpslaan(gekozenGroepID, wachtwoord, naamKip, leerlingSoort);
        }
    };

    /**
     * Handles CallCollector responses. 50b clears isCallActive and updates the stored group list
     * on ok, or blanks the supervisor password and shows an alert on failure. OAUTH_LOGIN updates
     * the push account. The chat actions schedule a badge update.
     */
    private CallCollectorListener callCollectorListener = new CallCollectorListener() {
        @Override
        public void onActionResponse(String action, String status, Object data) {
            // Push groepen

            if (action.equals("50b")) {
                isCallActive = false;

                if (null != sharedPreferences && null != school) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (status.equals("ok")) {
                        // push groep toevoegen
                        JSONObject jsonGroep = (JSONObject) data;
                        final int groepID = JSON.getIntFromJSONObject(jsonGroep, "groepid");

                        // Example: with stored groups 3,5, signing up to 8 saves 3,5,8 and signing
                        // off 5 saves 3,8. An id already present is not added twice, and empty ids
                        // are skipped when joining.
                        final ArrayList<String> gekozenIDs = new ArrayList<>(SchoolPraatModel.getGekozenPushGroepen(school.getVeldid()));

                        if (JSON.getStringFromJSONObject(jsonGroep, "soort").equals("inschrijven")) {
                            // voeg id toe
                            if (!gekozenIDs.contains(String.valueOf(groepID)))
                                gekozenIDs.add(String.valueOf(groepID));
                        } else if (JSON.getStringFromJSONObject(jsonGroep, "soort").equals("uitschrijven")) {
                            //verwijder id uit lijst
                            gekozenIDs.remove(String.valueOf(groepID));
                        }

                        // save nieuwe lijst
                        StringBuilder sb = new StringBuilder();
                        for (String id : gekozenIDs) {
                            if (!id.equals("")) {
                                if (sb.length() != 0)
                                    sb.append(",");

                                sb.append(id);
                            }
                        }

                        editor.putString("pushgroepen_" + school.getVeldid(), sb.toString());

                        // controleer of het mogelijke supervisor wachtwoord opgeslagen moet worden
                        if (JSON.getStringFromJSONObject(jsonGroep, "antwoord").equals("28374872")) {
                            // Only a response whose antwoord field equals this fixed value makes
                            // the password from the last sign-up the school's stored supervisor
                            // password. activeerPushGroepInschrijving then uses it to skip the
                            // form.
                            editor.putString("supervisorwachtwoord_" + school.getVeldid(), mogelijkSupervisorWachtwoord);
                        }

                        if (null != pushGroepenAdapter) {
                            pushGroepenAdapter.setGekozenGroepen(gekozenIDs);
                        }

                        /// lijst op de hoogte brengen van gewijzigde groep
                        runOnUiThread(() -> {
                            deactiveerPushGroepInschrijving();

                            if (null != pushGroepenAdapter) {
                                pushGroepenAdapter.notifyDataSetChanged();
                            }
                        });


                    } else {
                        // sla geldig wachtwoord leeg op
                        editor.putString("supervisorwachtwoord_" + school.getVeldid(), "");

                        // foutmelding laten zien
                        makeAlertViewWithOnlyAnOKButton(SchoolPraatModel.getStringFromResources(R.string.let_op), SchoolPraatModel.getStringFromResources(R.string.aan_afmelden_mislukt), null, null);
                    }

                    // One apply covers both the success and the failure branch.
                    editor.apply();
                }

            } else if (action.equals("OAUTH_LOGIN")) {
                OAuthHandler oh = Factory.getoAuthHandler();
                // Als de oauthhandler is ingelogd
                if (null != school && oh.isLoggedIn()) {

                    if (school.usesWhitelist()) {
                        oh.updatePushAccountVoorSchoolMetWhitelist(school.getVeldid(), true);

                    } else if (null != menuHandler && menuHandler.isChatModuleActief()) {
                        oh.updatePushAccountVoorSchoolMetChat(school.getVeldid(), true);
                    }

                    runOnUiThread(() -> updateNavigatieAdapter());
                }
            } else {
                // verwijder de eerdere badge runnable en wacht vervolgens even met het updaten
                switch (action) {
                    case "GET_CHAT_GESPREKKEN":
                    case "GET_CHAT_GESPREK_BERICHTEN":
                    case "UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN":
                        // Removing the pending runnable before posting it again debounces the
                        // update: several chat responses within 500 ms lead to a single
                        // updateBadge call.
                        SchoolPraatModel.removeCallbacks(badgeRunnable);
                        SchoolPraatModel.postDelayed(badgeRunnable, 500);
                        break;
                }
            }
        }

        @Override
        public void noInternetConnection() {
            // A lost connection also ends the pending call, so the form can be submitted again.
            isCallActive = false;
        }
    };

    /**
     * Only the button tagged with the yes label sends the sign-off under action 50b, and only
     * while no call is pending. The pending group is cleared after queueing, so a second yes sends
     * nothing.
     */
    private View.OnClickListener pushGroepUitschrijvenButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (null != pushGroepUitschrijven && null != stringJa) {
                // Bevestigd tag
                if (null != view.getTag() && view.getTag().equals(stringJa) && !isCallActive) {
                    isCallActive = true;

                    HashMap<String, Object> parms = new HashMap<>(5);
                    parms.put("schoolid", school.getVeldid());
                    parms.put("os", "android");
                    parms.put("deviceid", sharedPreferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", ""));
                    parms.put("groepid", pushGroepUitschrijven.getVeldid());
                    parms.put("soort", "uitschrijven");

                    CallCollector.addAction("50b", parms);

                    pushGroepUitschrijven = null;
                }
            }
        }
    };

    /**
     * Kept in one field so SchoolPraatModel.removeCallbacks can cancel a badge update that is
     * still waiting.
     */
    private Runnable badgeRunnable = () -> updateBadge();

    //// Om de badge te verversen bij het bekijken van de chat.
    private HandlerListener handlerListener = new HandlerListener() {
        // When the chat handler reports that messages were seen, it uses the same 500 ms debounced
        // badge update as the CallCollector chat responses.
        @Override
        public void onActionCompleted(String key, String info, boolean forOwnAccount, Object params) {
            // Is er een call naar het hoogst geziene doorloopnummer geweest?
            if (key.equals("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN")) {
                SchoolPraatModel.removeCallbacks(badgeRunnable);
                SchoolPraatModel.postDelayed(badgeRunnable, 500);
            }
        }

        @Override
        public void noInternetConnection(String key) {

        }
    };
}
