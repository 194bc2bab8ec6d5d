/*
 * Robolectric tests that open SchoolActivity for school 172 against the SchoolServer replacement
 * through AppRun and work its two drawers. The left drawer lists the menu items with their lock
 * icons, and the right one holds the settings and the push groups. Helpers find list rows by their
 * text, read lock and checkbox state from drawable resources, and answer both AlertDialogs and the
 * app's own alert view. Several tests change rows, fields or passwords on the server and put them
 * back in finally blocks, so a failing assertion still restores them; the @After method closes
 * whatever home the test last opened.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;

/** The school's home: its menu and pages, the closed menus and the push groups in the settings drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SchoolHomeTest {
	/**
	 * Set by each test; stays null only when a test fails before opening a home.
	 */
	private ActivityController<SchoolActivity> app;

	@After
	public void closeTheApp() {
		if (app != null) {
			AppRun.close(app);
		}
	}

	@Test
	public void theHomeShowsTheMenuWithLocksItsPagesTheSettingsAndRefreshesAPage() throws Exception {
		SchoolServer server = AppRun.server();
		app = AppRun.home();
		SchoolActivity school = app.get();
		// The menu list lives in the left drawer, opened with the navigation button.
		ListView menu = AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT).findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		// "Fotoboek" has a module type the app does not know, so it is left out
		assertEquals("Menu\nAgenda\nInformatie\nNieuws\nFoto's\nVacatures\nTeam\nOudergesprekken\nInschrijven\nWebsite\nSchoolgids\n"
				+ "Overblijven\nNieuwsbrief\nZiekmelden\nBerichten\nTevredenheid\nBlog\nGroepsblog\nSchoolblog\nVerlof\nEnquête\nChat\n"
				+ "Formulieren\nProtocollen\nTeamzaken\n", AppRun.texts(menu));
		// slot is true when the row's lock image has a drawable: Agenda is open, Protocollen and
		// Teamzaken are closed menus.
		assertFalse(slot(menu, "Agenda"));
		assertTrue(slot(menu, "Protocollen"));
		assertTrue(slot(menu, "Teamzaken"));

		openPage(school, "Team", "Anna de Vries");
		// With chat on for this school, the drawer offers no choice of groups, only the notice
		// that messages follow the chat groups.
		View instellingen = AppRun.openDrawer(school, R.id.drawerCenterSettings, Gravity.RIGHT);
		assertEquals("Instellingen\nPushberichten\nU ontvangt berichten van de groepen waarvoor u in de chat bent aangemeld.\n",
				AppRun.texts(instellingen));

		school.onBackPressed();
		openPage(school, "Schoolgids", "Schoolgids");
		// Counts the requests named 3b the server has received so far; the wait below passes once
		// one more arrives.
		int syncs = server.ontvangen("3b").size();
		// on a page that can be shared the button opens the options, with "Vernieuwen"
		school.findViewById(R.id.drawerCenterSettings).performClick();
		// Robolectric keeps the options menu the activity built, so its items can be searched by
		// title.
		Menu opties = shadowOf(school).getOptionsMenu();
		MenuItem vernieuwen = null;
		for (int i = 0; i < opties.size(); i++) {
			if (opties.getItem(i).getTitle().equals("Vernieuwen")) {
				vernieuwen = opties.getItem(i);
			}
		}
		assertNotNull(vernieuwen);
		// Selecting through onMenuItemSelected runs the same handler that tapping the item would.
		school.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, vernieuwen);
		AppRun.waitFor("the page synced again", () -> server.ontvangen("3b").size() > syncs);
	}

	@Test
	public void aClosedMenuTakesTheParentPasswordAfterAWrongOne() throws Exception {
		SchoolServer server = AppRun.server();
		app = AppRun.home();
		SchoolActivity school = app.get();
		// A closed menu shows its login text instead of its content.
		openPage(school, "Protocollen", "Dit onderdeel is afgesloten. Log in met het wachtwoord dat u van school heeft gekregen.");
		inloggen(school, "fout");
		// dialoog() waits for the latest AlertDialog, closes it and returns its message.
		assertEquals("U heeft het verkeerde wachtwoord ingevoerd", dialoog());
		inloggen(school, "ouders172");
		AppRun.waitFor("the module", () -> AppRun.texts(AppRun.page(school)).contains("Protocol medicijnen"));
		ListView menu = AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT).findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		// After a good password the lock icon is gone from the menu.
		assertFalse(slot(menu, "Protocollen"));

		// the next time the school loads, 211 checks the stored password and it still opens the menu
		AppRun.close(app);
		app = AppRun.home();
		// AppRun.laatste gives the fields of the last request named 211; the stored password
		// travels in wachtwoordouders.
		assertEquals("ouders172", AppRun.laatste("211").get("wachtwoordouders"));
		openPage(app.get(), "Protocollen", "Protocol medicijnen");
	}

	@Test
	public void aTeachersMenuStaysClosedToParentsAndAChangedPasswordClosesMenusOnLoad() throws Exception {
		SchoolServer server = AppRun.server();
		app = AppRun.home();
		openPage(app.get(), "Teamzaken", "Dit onderdeel is afgesloten.");
		inloggen(app.get(), "ouders172");
		// A correct parents' password on a teachers' menu gets its own message and leaves the page
		// closed.
		assertEquals("U heeft een correct wachtwoord ingevoerd maar u heeft geen toegang tot dit gedeelte van de app", dialoog());

		// the school gives the parents a new password: the load's 211 no longer accepts the stored one
		server.wachtwoord(172, "ouders", "nieuw172");
		try {
			AppRun.close(app);
			app = AppRun.home();
			// The app still sends the old password, and since the server no longer takes it,
			// Protocollen is closed again on this load.
			assertEquals("ouders172", AppRun.laatste("211").get("wachtwoordouders"));
			openPage(app.get(), "Protocollen", "Dit onderdeel is afgesloten.");
		} finally {
			server.wachtwoord(172, "ouders", "ouders172");
		}
	}

	@Test
	public void tickedPushGroupsAreSentAndComeBackAfterTheAppDataIsCleared() throws Exception {
		SchoolServer server = AppRun.server();
		// the school without chat, where anyone may choose groups
		server.wijzig("menuitems", 21, "kindid", 0);
		server.wijzig("scholen", 172, "blogger_module", "Nee");
		try {
			app = AppRun.home();
			ListView groepen = pushGroepen(app.get());
			assertEquals("Groep 1-2\nGroep 3\nGroep 7\nGroep 8\n", AppRun.texts(groepen));
			// These two groups toggle on a tap; Groep 3 needs a password form, which the next test
			// covers.
			row(groepen, "Groep 1-2").performClick();
			row(groepen, "Groep 7").performClick();
			assertTrue(aangevinkt(groepen, "Groep 7"));
			// Polled because the selection is sent in the background; the exact match also shows
			// that the unticked groups are left out.
			AppRun.waitFor("the groups sent", () -> "@11@@13@".equals(server.pushInstellingen("device-1", 172)));

			AppRun.close(app);
			// Clearing the preferences and the database removes what the app kept locally, so
			// ticks shown afterwards must come from the server's record for device-1.
			RuntimeEnvironment.getApplication().getSharedPreferences("Schoolpraat", 0).edit().clear().commit();
			RuntimeEnvironment.getApplication().deleteDatabase("Schoolpraat");
			app = AppRun.home();
			groepen = pushGroepen(app.get());
			assertTrue(aangevinkt(groepen, "Groep 1-2"));
			assertFalse(aangevinkt(groepen, "Groep 3"));
			assertTrue(aangevinkt(groepen, "Groep 7"));
		} finally {
			server.wijzig("menuitems", 21, "kindid", 172);
			server.wijzig("scholen", 172, "blogger_module", "Ja");
		}
	}

	@Test
	public void aGroupWithAPasswordIsJoinedWithTheFormAndLeftAfterConfirming() throws Exception {
		SchoolServer server = AppRun.server();
		server.wijzig("menuitems", 21, "kindid", 0);
		try {
			app = AppRun.home();
			SchoolActivity school = app.get();
			ListView groepen = pushGroepen(school);
			// Groep 3 opens the login form instead of toggling.
			AppRun.tapRow(groepen, "Groep 3");
			View formulier = school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeContainer);
			assertTrue(formulier.isShown());
			assertTrue(AppRun.texts(formulier).startsWith("Inloggen voor Groep 3\n"));
			View opslaan = school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeOpslaan);
			// Saving the empty form lists every missing field in the app's alert.
			opslaan.performClick();
			assertTrue(melding(school).contains("- Naam leerling\n- Relatie tot leerling\n- Wachtwoord\n"));
			// Closes the alert so the form fields can be filled.
			knop(school, "OK");

			((EditText) school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeNaamKip)).setText("Sanne");
			school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeRelatieKeuzeMoeder).performClick();
			((EditText) school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeWachtwoord)).setText("groep7");
			// groep7 is not Groep 3's password, so joining fails with the general message.
			opslaan.performClick();
			assertTrue(melding(school).contains("Aan- of afmelden is mislukt, probeer het later opnieuw."));
			knop(school, "OK");
			((EditText) school.findViewById(R.id.drawerMenuRechtsPushGroepKeuzeWachtwoord)).setText("groep3");
			opslaan.performClick();
			AppRun.waitFor("the group joined", () -> !formulier.isShown() && aangevinkt(groepen, "Groep 3"));
			// The join request is named 50b; its fields carry the child's name and the chosen
			// relation.
			Map<String, String> inschrijving = AppRun.laatste("50b");
			assertEquals("Sanne", inschrijving.get("naamkind"));
			assertEquals("Moeder", inschrijving.get("rol"));
			assertTrue(server.pushInstellingen("device-1", 172).contains("@12@"));

			// A ticked group with a password is left only after confirming with Ja, after which
			// the server's group string no longer holds it.
			AppRun.tapRow(groepen, "Groep 3");
			assertEquals("Afmelden voor Groep 3\nX\nWeet u zeker dat u zich wilt afmelden voor Groep 3?\nJa\nNee\n", melding(school));
			knop(school, "Ja");
			AppRun.waitFor("the group left", () -> !aangevinkt(groepen, "Groep 3"));
			assertFalse(server.pushInstellingen("device-1", 172).contains("@12@"));
		} finally {
			server.wijzig("menuitems", 21, "kindid", 172);
		}
	}

	/** Opens a menu's page through the drawer and waits until it shows the text. */
	private static void openPage(SchoolActivity school, String menu, String tekst) {
		// Every page is reached through the left drawer; the wait covers pages that load their
		// text later.
		AppRun.tapRow(AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT).findViewById(R.id.drawerMenuLinksMenuItemsLijst), menu);
		AppRun.waitFor(menu + " showing " + tekst, () -> AppRun.texts(AppRun.page(school)).contains(tekst));
	}

	/** Types the password on the page's login and sends it. */
	private static void inloggen(SchoolActivity school, String wachtwoord) {
		// AppRun.page gives the view of the page now shown, where a closed menu has its login.
		View pagina = AppRun.page(school);
		((EditText) pagina.findViewById(R.id.fragmentActieveSchoolInlogWachtwoord)).setText(wachtwoord);
		pagina.findViewById(R.id.fragmentActieveSchoolInlogInloggen).performClick();
	}

	/** The message of the dialog that the app shows, which is then closed. */
	private static String dialoog() {
		// isShowing skips a dialog that an earlier call already closed.
		AppRun.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialoog = ShadowAlertDialog.getLatestAlertDialog();
		// Closed before reading, so the next dialog() call does not find it still showing.
		dialoog.dismiss();
		return shadowOf(dialoog).getMessage().toString();
	}

	/** The settings drawer's push groups, opened on a page with settings (Informatie). */
	private static ListView pushGroepen(SchoolActivity school) {
		// Informatie is used because its page has settings, unlike Team, where only the chat
		// notice shows.
		openPage(school, "Informatie", "Schooltijden");
		View instellingen = AppRun.openDrawer(school, R.id.drawerCenterSettings, Gravity.RIGHT);
		// This text shows only when groups can be chosen, which the calling tests set up on the
		// server.
		assertTrue(AppRun.texts(instellingen).contains("Pushberichten\nKies de groepen waarvan u berichten wilt ontvangen.\n"));
		return instellingen.findViewById(R.id.drawerMenuRechtsdrawerMenuRechtsPushOpties);
	}

	/** The row of a list that shows only the text. */
	private static View row(ListView lijst, String tekst) {
		// A one-element array lets the lambda store the found view, since a captured local cannot
		// be reassigned.
		View[] gevonden = new View[1];
		AppRun.waitFor("row " + tekst, () -> {
			for (int i = 0; i < lijst.getChildCount(); i++) {
				// texts ends each text with a newline, so the row must hold only this text; with
				// duplicates the last match wins.
				if (AppRun.texts(lijst.getChildAt(i)).equals(tekst + "\n")) {
					gevonden[0] = lijst.getChildAt(i);
				}
			}
			return gevonden[0] != null;
		});
		return gevonden[0];
	}

	private static boolean slot(ListView menu, String naam) {
		// A locked menu's row has a lock drawable; an open one's has none.
		return ((ImageView) row(menu, naam).findViewById(R.id.navigatieSlotje)).getDrawable() != null;
	}

	private static boolean aangevinkt(ListView groepen, String naam) {
		// Whether a group is ticked is read from the resource the checkbox image was made from.
		int vinkje = shadowOf(((ImageView) row(groepen, naam).findViewById(R.id.checkBox)).getDrawable()).getCreatedFromResId();
		return vinkje == R.drawable.icon_checkbox_aan;
	}

	/** The texts of the message that the app shows over the screen. */
	private static String melding(SchoolActivity school) {
		// The last child of the content view is read, where the app's alert is expected on top.
		AppRun.waitFor("a message", () -> school.getAlertView().isViewOpen());
		ViewGroup scherm = school.findViewById(android.R.id.content);
		return AppRun.texts(scherm.getChildAt(scherm.getChildCount() - 1));
	}

	/** Taps a button of the message that the app shows over the screen. */
	private static void knop(SchoolActivity school, String tekst) {
		ViewGroup scherm = school.findViewById(android.R.id.content);
		ArrayList<View> knoppen = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT also matches views whose text only contains the search
		// case-insensitively, so the loop keeps just a Button whose whole text matches.
		scherm.getChildAt(scherm.getChildCount() - 1).findViewsWithText(knoppen, tekst, View.FIND_VIEWS_WITH_TEXT);
		for (View knop : knoppen) {
			if (knop instanceof Button && ((Button) knop).getText().toString().equals(tekst)) {
				knop.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + tekst);
	}
}
