/*
 * Robolectric tests drive StartActivity from launch through the school lists and the loading
 * screen into SchoolActivity, checking what the SchoolServer received along the way. Each test
 * records how many calls of an action the server already holds, then waits until that count grows,
 * so calls from earlier tests never satisfy a wait. Whichever activity controller is in front is
 * kept in app and closed after the test. naarSchool ends most flows by accepting the photo notice
 * and returning the SchoolActivity controller that takes over from the start.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.DataOphalenGekozenSchool;
import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.GekozenSchoolKeuze;
import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.SchoolKeuze;
import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.Start;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** From the launcher to a loaded school: the start screen, the school lists and the loading screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class StartFlowTest {
	private static final String SCHOOL = "Basisschool De Regenboog";
	/**
	 * Reassigned whenever a test moves on to another activity, so closeTheApp closes the one in
	 * front rather than the first one started.
	 */
	private ActivityController<? extends Activity> app;

	@After
	public void closeTheApp() {
		// Stays null when a test fails before it builds any activity.
		if (app != null) {
			AppRun.close(app);
		}
	}

	@Test
	public void theStartScreenLoadsAndWaitsForThePushTokenBeforeOpeningTheSchool() throws Exception {
		SchoolServer server = AppRun.server();
		// Counts taken before the activity exists, in the same order as the eerder indexes used in
		// the waits below.
		int[] eerder = {server.ontvangen("1").size(), server.ontvangen("10").size(), server.ontvangen("OAUTH_GET_CREDENTIALS").size(),
				server.ontvangen("50").size()};
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		app = start;
		AppRun.fragment(start.get(), Start.class);
		// All three must have grown, since the start screen sends the school list, texts and
		// credentials calls independently.
		AppRun.waitFor("schools, texts and credentials", () -> server.ontvangen("1").size() > eerder[0]
				&& server.ontvangen("10").size() > eerder[1] && server.ontvangen("OAUTH_GET_CREDENTIALS").size() > eerder[2]);
		assertEquals("172", AppRun.laatste("1").get("schoolid"));
		// Two seconds pass without a push token, and the start screen must still be the one shown,
		// with no loading screen: opening the school waits for the token.
		verstrijk(2000);
		assertTrue(toont(start.get(), Start.class));
		assertFalse(toont(start.get(), DataOphalenGekozenSchool.class));

		AppRun.pushToken("device-1");
		AppRun.fragment(start.get(), DataOphalenGekozenSchool.class);
		// Only after the token does the registration (50) go out, carrying that token as deviceid.
		AppRun.waitFor("the school's registration", () -> server.ontvangen("50").size() > eerder[3]);
		assertEquals("172", AppRun.laatste("50").get("schoolid"));
		assertEquals("device-1", AppRun.laatste("50").get("deviceid"));
		// the client credentials travel with the calls for the school
		assertFalse(AppRun.laatste("50").get("clientid").isEmpty());
		// The loading screen opens the school only once its photo notice is accepted, and app then
		// points at SchoolActivity.
		app = naarSchool(start.get());
	}

	@Test
	public void thePlusOnTheChosenSchoolsListsTheSchoolsAndPickingOneLoadsIt() throws Exception {
		SchoolServer server = AppRun.server();
		ActivityController<StartActivity> start = AppRun.start(schoolWijzigen());
		app = start;
		GekozenSchoolKeuze gekozen = AppRun.fragment(start.get(), GekozenSchoolKeuze.class);
		gekozen.getView().findViewById(R.id.fragmentSchoolkeuzeGekozenSchoolkeuzeSchoolToevoegen).performClick();
		SchoolKeuze keuze = AppRun.fragment(start.get(), SchoolKeuze.class);
		ListView scholen = keuze.getView().findViewById(R.id.fragmentSchoolkeuzeSchoolkeuzeListView);
		// The text equals one row with this school's name, so the list holds exactly that school.
		AppRun.waitFor("the schools", () -> AppRun.texts(scholen).equals(SCHOOL + "\n"));
		// Counted just before the tap so the wait sees only the registration this pick causes.
		int registraties = server.ontvangen("50").size();
		AppRun.tapRow(scholen, SCHOOL);
		AppRun.fragment(start.get(), DataOphalenGekozenSchool.class);
		AppRun.waitFor("the school's registration", () -> server.ontvangen("50").size() > registraties);
		assertEquals("172", AppRun.laatste("50").get("schoolid"));
		app = naarSchool(start.get());
	}

	@Test
	public void theChosenSchoolsShowTheUnreadCountAndOneIsRemovedAfterConfirming() throws Exception {
		SchoolServer server = AppRun.server();
		// the school was opened once (registering the device), then it sends a message
		AppRun.close(AppRun.home());
		// A push message for school 172, sent after the device registered there, becomes the
		// unread count on the chosen-school row.
		server.addPushBericht(172, "Morgen is de school om 12.00 uur uit.", "");
		ActivityController<StartActivity> start = AppRun.start(schoolWijzigen());
		app = start;
		GekozenSchoolKeuze gekozen = AppRun.fragment(start.get(), GekozenSchoolKeuze.class);
		ListView scholen = gekozen.getView().findViewById(R.id.fragmentSchoolkeuzeGekozenSchoolkeuzeListView);
		// The row reads the school's name followed by the count 1.
		AppRun.waitFor("the school with its unread count", () -> AppRun.texts(scholen).equals(SCHOOL + "\n1\n"));

		scholen.getChildAt(0).findViewById(R.id.gekozenschoolkeuzeSchoolVerwijderen).performClick();
		AlertDialog vraag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Weet u zeker dat u " + SCHOOL + " wilt verwijderen?", shadowOf(vraag).getMessage());
		// Confirming the question both shows the toast and removes the row, which the two waits
		// check in turn.
		vraag.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the toast", () -> (SCHOOL + " wordt verwijderd").equals(ShadowToast.getTextOfLatestToast()));
		AppRun.waitFor("the school removed", () -> AppRun.texts(scholen).isEmpty());
		// Removal also clears device-1's push settings for school 172 on the server.
		assertNull(server.pushInstellingen("device-1", 172));

		// picked again in the same run, its menu starts with "Menu" and each row opens its own page
		gekozen.getView().findViewById(R.id.fragmentSchoolkeuzeGekozenSchoolkeuzeSchoolToevoegen).performClick();
		AppRun.tapRow(AppRun.fragment(start.get(), SchoolKeuze.class).getView().findViewById(R.id.fragmentSchoolkeuzeSchoolkeuzeListView), SCHOOL);
		ActivityController<SchoolActivity> home = AppRun.next(start.get(), SchoolActivity.class);
		app = home;
		SchoolActivity school = home.get();
		ListView menu = AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT).findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		AppRun.waitFor("the menu", () -> AppRun.texts(menu).startsWith("Menu\nAgenda\nInformatie\n"));
		AppRun.tapRow(menu, "Informatie");
		AppRun.waitFor("Informatie's page", () -> AppRun.texts(AppRun.page(school)).contains("Schooltijden"));
	}

	@Test
	public void theLoadingScreenSyncsTheSchoolAndOpensItOnlyAfterThePhotoNotice() throws Exception {
		SchoolServer server = AppRun.server();
		// the registration and every handler's sync
		List<String> calls = List.of("50", "211", "53", "4", "3b", "6", "2", "5", "9", "8", "11", "13", "31", "GET_GROEPEN_NIVEAUS");
		// eerder[i] belongs to calls.get(i); a call whose count has not grown keeps the wait below
		// returning false.
		int[] eerder = calls.stream().mapToInt(a -> server.ontvangen(a).size()).toArray();
		ActivityController<StartActivity> start = AppRun.start();
		app = start;
		DataOphalenGekozenSchool laden = AppRun.fragment(start.get(), DataOphalenGekozenSchool.class);
		ImageView intro = laden.getView().findViewById(R.id.fragmentSchoolKeuzeDataOphalenGekozenSchoolAfbeeldingSchool);
		// intro.png is 90 x 160
		AppRun.waitFor("the school's intro picture", () -> intro.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) intro.getDrawable()).getBitmap().getHeight() == 160);
		AppRun.waitFor("every call", () -> {
			for (int i = 0; i < calls.size(); i++) {
				// Not above the earlier count means this launch has not sent that call yet, so the
				// wait goes on.
				if (server.ontvangen(calls.get(i)).size() <= eerder[i]) {
					return false;
				}
			}
			return true;
		});
		assertEquals("device-1", AppRun.laatste("50").get("deviceid"));
		// Even with every sync done, two seconds later no activity has started and the photo
		// notice is shown: the school opens only through the notice.
		verstrijk(2000);
		assertNull(shadowOf(start.get()).peekNextStartedActivity());
		assertTrue(laden.getView().findViewById(R.id.fotoMelding).isShown());

		app = naarSchool(start.get());
	}

	/** The start as "school wijzigen" in the settings drawer launches it. */
	private static Intent schoolWijzigen() {
		return new Intent(RuntimeEnvironment.getApplication(), StartActivity.class).putExtra("schoolkeuze", true);
	}

	/** Accepts the photo notice of the loading screen, which then opens the school's home. */
	private static ActivityController<SchoolActivity> naarSchool(StartActivity start) {
		View akkoord = AppRun.fragment(start, DataOphalenGekozenSchool.class).getView().findViewById(R.id.fotoMeldingAkkoord);
		// The notice appears only once loading has finished, so it is waited for before the click.
		AppRun.waitFor("the photo notice", akkoord::isShown);
		akkoord.performClick();
		// The click starts SchoolActivity from the start activity, and its controller is returned
		// for the caller to keep.
		return AppRun.next(start, SchoolActivity.class);
	}

	private static boolean toont(FragmentActivity activity, Class<?> cls) {
		// Looks only at fragments directly in the activity's support fragment manager, not at
		// child fragments.
		return activity.getSupportFragmentManager().getFragments().stream().anyMatch(cls::isInstance);
	}

	/** Lets the app's clock run on for a while. */
	private static void verstrijk(long millis) {
		// The end time is fixed once, then the wait runs until uptime reaches it; for example,
		// 2000 ms asked at uptime 5000 waits until 7000.
		long tot = SystemClock.uptimeMillis() + millis;
		AppRun.waitFor(millis + " ms", () -> SystemClock.uptimeMillis() >= tot);
	}
}
