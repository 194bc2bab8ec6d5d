package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.elrerel.schoolpraatayundo.fragments.actieveSchool.LoginFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolpraatWebViewClient;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** The menus that show a page of another site: the address each one loads. */
@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

	/**
	 * These are the login tokens of school 172's parents and teachers. They are appended only
	 * after inloggen().
	 */
	private static final String TOKENS = "&tokenouder=token-ouders-172&tokendocent=token-docenten-172";

	@Test
	public void gesprekkenLoadsThePlannerWithBothTokens() throws Exception {
		SchoolActivity school = AppRun.home().get();
		// Without both logins, the planner address would lack the tokens.
		inloggen(school);
		assertEquals("https://www.planner.example/gesprekplanner.php?viaapp=j&schoolid=172" + TOKENS,
				geladen(school, "Oudergesprekken", R.id.fragmentActieveSchoolGesprekkenWebview).getLastLoadedUrl());
	}

	@Test
	public void inschrijvingenLoadsThePlannerOfTheSchool() throws Exception {
		// This page gets no tokens, so no login is needed.
		assertEquals("https://www.kidsportal.example/inschrijvingplanner.php?viaapp=j&schoolid=172",
				geladen(AppRun.home().get(), "Inschrijven", R.id.fragmentActieveSchoolInschrijvingenWebview).getLastLoadedUrl());
	}

	@Test
	public void externeUrlOpensTheBrowserWhenShownAndFromItsLink() throws Exception {
		SchoolActivity school = AppRun.home().get();
		Fragment externe = open(school, "Website");
		ShadowActivity browser = shadowOf(school);
		AppRun.waitFor("browser", () -> browser.peekNextStartedActivity() != null);
		Intent getoond = browser.getNextStartedActivity();
		// Showing the page starts the browser exactly once.
		assertNull(browser.getNextStartedActivity());
		externe.getView().findViewById(R.id.fragmentActieveSchoolExterneUrlStartLinkTextView).performClick();
		Intent link = browser.getNextStartedActivity();
		for (Intent intent : new Intent[] {getoond, link}) {
			assertEquals(Intent.ACTION_VIEW + " https://www.regenboog.example", intent.getAction() + " " + intent.getDataString());
		}

		// on a device with no app for the link, the tap leaves the app as it is
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		externe.getView().findViewById(R.id.fragmentActieveSchoolExterneUrlStartLinkTextView).performClick();
		assertNull(browser.getNextStartedActivity());
	}

	@Test
	public void aanmeldenNieuwsbriefLoadsTheSignUpPage() throws Exception {
		assertEquals("https://www.app-portaal.example/aanmelden_nieuwsbrief.php?viaapp=j&schoolid=172",
				geladen(AppRun.home().get(), "Nieuwsbrief", R.id.fragmentActieveSchoolAanmeldenNieuwsbriefWebview).getLastLoadedUrl());
	}

	@Test
	public void afmeldenLoadsThePageWithBothTokens() throws Exception {
		SchoolActivity school = AppRun.home().get();
		inloggen(school);
		assertEquals("https://www.portal.example/afmelden.php?viaapp=j&schoolid=172" + TOKENS,
				geladen(school, "Ziekmelden", R.id.fragmentActieveSchoolAfmeldenWebview).getLastLoadedUrl());
	}

	@Test
	public void tevredenheidsmetingSendsTheTokenItsPageStored() throws Exception {
		ActivityController<SchoolActivity> home = AppRun.home();
		String pagina = "https://www.ouderportaal.example/tevredenheidsmeting.php?viaapp=j&schoolid=172&token=";
		ShadowWebView web = geladen(home.get(), "Tevredenheid", R.id.fragmentActieveSchoolTevredeheidsmetingWebview);
		// The token is empty at first, so "token=" is followed directly by "&deviceid".
		assertEquals(pagina + "&deviceid=device-1", web.getLastLoadedUrl());

		// The page's script reaches the app through the bridge named SchoolpraatAndroid. The test
		// calls setToken the same way.
		Object bridge = web.getJavascriptInterface("SchoolpraatAndroid");
		Method setToken = bridge.getClass().getDeclaredMethod("setToken", String.class);
		// setAccessible lets the reflective call reach setToken whatever its access.
		setToken.setAccessible(true);
		setToken.invoke(bridge, "meting-42");
		// Swiped away and opened again, the app loads the school anew (the photo notice is agreed).
		home.pause().stop().destroy();
		SchoolActivity opnieuw = AppRun.next(AppRun.start().get(), SchoolActivity.class).get();
		assertEquals(pagina + "meting-42&deviceid=device-1",
				geladen(opnieuw, "Tevredenheid", R.id.fragmentActieveSchoolTevredeheidsmetingWebview).getLastLoadedUrl());
	}

	@Test
	public void verlofregistratieLoadsThePageOfTheSchool() throws Exception {
		assertEquals("https://www.ouderportaal.example/verlofregistratie.php?viaapp=j&schoolid=172",
				geladen(AppRun.home().get(), "Verlof", R.id.fragmentActieveSchoolVerlogregistratieWebview).getLastLoadedUrl());
	}

	@Test
	public void enqueteLoadsTheSurveyWithBothTokens() throws Exception {
		SchoolActivity school = AppRun.home().get();
		inloggen(school);
		assertEquals("https://www.formhost.example/enquete.php?viaapp=j&schoolid=172" + TOKENS,
				geladen(school, "Enquête", R.id.fragmentActieveSchoolEnqueteWebview).getLastLoadedUrl());
	}

	/** Opens the menu and waits until its web view, with the app's client, loaded a page. */
	private static ShadowWebView geladen(SchoolActivity school, String menu, int webViewId) {
		ShadowWebView web = shadowOf((WebView) open(school, menu).getView().findViewById(webViewId));
		AppRun.waitFor("page of " + menu, () -> web.getLastLoadedUrl() != null);
		// The loaded page must go through the app's own web view client.
		assertTrue(web.getWebViewClient() instanceof SchoolpraatWebViewClient);
		return web;
	}

	/**
	 * Types the parents' password on the closed Protocollen and the teachers' on Teamzaken, where
	 * they are still closed (after an earlier test of this class the app checked the stored
	 * passwords with 211 on loading).
	 */
	private static void inloggen(SchoolActivity school) {
		// Each pair is a menu and the password that opens it.
		String[][] menus = {{"Protocollen", "ouders172"}, {"Teamzaken", "docenten172"}};
		for (String[] menu : menus) {
			Fragment login = open(school, menu[0]);
			// Any other fragment means the menu is already open, and it is skipped.
			if (login instanceof LoginFragment) {
				((EditText) login.getView().findViewById(R.id.fragmentActieveSchoolInlogWachtwoord)).setText(menu[1]);
				login.getView().findViewById(R.id.fragmentActieveSchoolInlogInloggen).performClick();
				// A successful login removes the login fragment.
				AppRun.waitFor("logged in on " + menu[0], () -> !login.isAdded());
			}
		}
	}

	/**
	 * Taps the menu in the drawer and returns the screen of the page shown, once built. The pages
	 * beside it are built too, and a page rebuilt after a login keeps its old screen under the new
	 * one, so the last one counts.
	 */
	private static Fragment open(SchoolActivity school, String menu) {
		school.findViewById(R.id.drawerCenterNavigatie).performClick();
		AppRun.tapRow(school.findViewById(R.id.drawerMenuLinksMenuItemsLijst), menu);
		Fragment[] scherm = new Fragment[1];
		AppRun.waitFor(menu, () -> {
			for (Fragment pagina : school.getSupportFragmentManager().getFragments()) {
				for (Fragment f : pagina.getChildFragmentManager().getFragments()) {
					// This keeps the last child with a built view on the visible page. Children of
					// other pages leave the earlier pick as it is.
					scherm[0] = pagina.isMenuVisible() && f.getView() != null ? f : scherm[0];
				}
			}
			return scherm[0] != null;
		});
		return scherm[0];
	}
}
