package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;


import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Aanmaken;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.WachtwoordVergeten;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGroepen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven.AccountAanvullenOfBijwerken;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven.WebView;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Each test is a run of its own: the app's static state goes, as when its process ends. */
	@After
	public void appSluiten() {
		BaseModel.releaseAll();
	}

	/** A module sends the person to its login screen; a wrong password gets its message, the right one returns logged in. */
	@Test
	public void inloggenMetEmailEnWachtwoord() throws Exception {
		SchoolActivity school = AppRun.home().get();
		Inloggen inloggen = AppRun.openMenu(school, "Overblijven", Inloggen.class);
		inloggen(inloggen, "vader@regenboog.test", "fout");
		assertContains("Het e-mailadres of wachtwoord is onjuist.", melding(school));
		assertFalse(Factory.getoAuthHandler().isLoggedIn());
		inloggen(inloggen, "vader@regenboog.test", "geheim172");
		AppRun.scherm(school, WebView.class);
		assertEquals(1002, Factory.getoAuthHandler().getAccessTokenUserId());
	}

	/** The form asks for empty required fields, refuses an e-mail that exists and confirms a new account. */
	@Test
	public void accountAanmaken() throws Exception {
		SchoolActivity school = AppRun.home().get();
		AppRun.openMenu(school, "Overblijven", Inloggen.class).getView().findViewById(R.id.fragmentActieveSchoolAccountInloggenButtonAccountAanmaken).performClick();
		View form = AppRun.scherm(school, Aanmaken.class).getView();
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextVoornaam, "Sanne");
		// An address that already exists is used on purpose, so that once the last name is filled
		// in the duplicate check is what refuses.
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextEmailadres, "ouder@regenboog.test");
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextHerhaalEmailadres, "ouder@regenboog.test");
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextWachtwoord, "zomer2025");
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextHerhaalWachtwoord, "zomer2025");
		((RadioButton) form.findViewById(R.id.fragmentActieveSchoolAccountAanmakenRolKeuzeMoeder)).setChecked(true);
		View aanmaken = form.findViewById(R.id.fragmentActieveSchoolAccountAanmakenButtonAccountAanmaken);
		aanmaken.performClick();
		String leeg = melding(school);
		assertTrue(leeg, leeg.contains("Niet alle verplichte velden zijn ingevuld.") && leeg.contains("- Achternaam"));
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextAchternaam, "Visser");
		aanmaken.performClick();
		assertContains("Dit e-mailadres is al in gebruik.", melding(school));
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextEmailadres, "sanne@regenboog.test");
		typ(form, R.id.fragmentActieveSchoolAccountAanmakenEditTextHerhaalEmailadres, "sanne@regenboog.test");
		aanmaken.performClick();
		assertContains("Uw aanvraag is ontvangen.", melding(school));
		Map<String, String> aanvraag = AppRun.laatste("CREATE_SCHOLEN_TEMP_ACCOUNT");
		// One joined string, so a failure shows all four fields at once.
		assertEquals("sanne@regenboog.test Sanne Visser moeder", aanvraag.get("email") + " " + aanvraag.get("voornaam")
				+ " " + aanvraag.get("achternaam") + " " + aanvraag.get("rol"));
	}

	/** An unknown address gets the error text, a known one the mail notice and goes back to the login screen. */
	@Test
	public void wachtwoordVergeten() throws Exception {
		SchoolActivity school = AppRun.home().get();
		AppRun.openMenu(school, "Overblijven", Inloggen.class).getView().findViewById(R.id.fragmentActieveSchoolAccountInloggenTextViewWachtwoordVergeten).performClick();
		WachtwoordVergeten vergeten = AppRun.scherm(school, WachtwoordVergeten.class);
		View versturen = vergeten.getView().findViewById(R.id.fragmentActieveSchoolAccountWachtwoordVergetenButtonVersturen);
		typ(vergeten.getView(), R.id.fragmentActieveSchoolAccountWachtwoordVergetenEditTextEmailadres, "onbekend@regenboog.test");
		versturen.performClick();
		assertContains("Er is iets misgegaan.", melding(school));
		typ(vergeten.getView(), R.id.fragmentActieveSchoolAccountWachtwoordVergetenEditTextEmailadres, "ouder@regenboog.test");
		versturen.performClick();
		assertContains("Er is een e-mail naar u verstuurd.", melding(school));
		// After the mail notice the screen removes itself and the login screen shows again.
		AppRun.waitFor("back to the login screen", () -> !vergeten.isAdded());
		AppRun.scherm(school, Inloggen.class);
		assertEquals("ouder@regenboog.test", AppRun.laatste("RESTORE_PASSWORD").get("email"));
	}

	/**
	 * When the server no longer takes the access token, the app renews it with its refresh
	 * token and sends the module's call again; once the refresh token is revoked too, the module
	 * sends the person to log in.
	 */
	@Test
	public void tokenVernieuwen() throws Exception {
		SchoolActivity school = AppRun.home().get();
		inloggen(AppRun.openMenu(school, "Overblijven", Inloggen.class), "ouder@regenboog.test", "geheim172");
		AccountAanvullenOfBijwerken aanvullen = AppRun.scherm(school, AccountAanvullenOfBijwerken.class);
		String eerste = AppRun.laatste("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE").get("accesstoken");
		// The login may already have caused renewals, so only those after this count are checked.
		int vernieuwd = AppRun.server.ontvangen("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN").size();

		// back on the module's start screen its check goes out again
		AppRun.server.verloopTokens(false);
		school.onBackPressed();
		AppRun.waitFor("the form closed", () -> !aanvullen.isAdded());
		AppRun.scherm(school, AccountAanvullenOfBijwerken.class);
		// Exactly one renewal for this one repeated check.
		assertEquals(vernieuwd + 1, AppRun.server.ontvangen("OAUTH_GET_ACCESS_TOKEN_VIA_REFRESH_TOKEN").size());
		// The repeated check must carry a token other than the first.
		assertNotEquals(eerste, AppRun.laatste("IS_ACCOUNT_VOLLEDIG_GEVULD_VOOR_OVERBLIJF_MODULE").get("accesstoken"));

		// With true the refresh tokens are revoked too, so renewal fails and the module falls back
		// to its login screen.
		AppRun.server.verloopTokens(true);
		school.onBackPressed();
		AppRun.scherm(school, Inloggen.class);
		assertFalse(Factory.getoAuthHandler().isLoggedIn());
	}

	/** After a login the device gets the push groups of the account, and the group blog shows their posts. */
	@Test
	public void naInloggenPushgroepenVanHetAccount() throws Exception {
		SchoolActivity school = AppRun.home().get();
		inloggen(AppRun.openMenu(school, "Overblijven", Inloggen.class), "ouder@regenboog.test", "geheim172");
		// The groups come from the server for this account; the wait is for the background call to
		// store them.
		AppRun.waitFor("push groups restored", () -> SchoolPraatModel.getGekozenPushGroepen(172).equals(List.of("11", "13")));
		// device-1 is the push token AppRun.start hands the messaging service.
		assertEquals("device-1", AppRun.laatste("PUSHACCOUNT_UPDATE_VOOR_SCHOOL_MET_CHAT").get("deviceid"));
		// The server keeps a device's groups for a school as "@11@@13@": each group id between two
		// @ signs.
		assertEquals("@11@@13@", AppRun.server.pushInstellingen("device-1", 172));
		StartGroepen blog = AppRun.openMenu(school, "Groepsblog", StartGroepen.class);
		AppRun.waitFor("group post", () -> AppRun.texts(blog.getView()).contains("Groep 1-2 in het bos"));
	}

	/**
	 * Only types and taps; callers wait for the outcome through melding or AppRun.scherm.
	 */
	static void inloggen(Inloggen inloggen, String email, String wachtwoord) {
		typ(inloggen.getView(), R.id.fragmentActieveSchoolAccountInloggenEditTextEmailadres, email);
		typ(inloggen.getView(), R.id.fragmentActieveSchoolAccountInloggenEditTextWachtwoord, wachtwoord);
		inloggen.getView().findViewById(R.id.fragmentActieveSchoolAccountInloggenButtonInloggen).performClick();
	}

	static void typ(View form, int id, String tekst) {
		((EditText) form.findViewById(id)).setText(tekst);
	}

	/** The texts of the alert the activity shows, after which its OK button is tapped. */
	static String melding(Activity activity) {
		// The alert opens only after the server replied, so it is waited for; its texts are read
		// before the tap closes it.
		AppRun.waitFor("melding", () -> ((BaseActivity) activity).getAlertView().isViewOpen());
		// Texts are taken from the parent of the message view, so text beside it in the alert is
		// included.
		String tekst = AppRun.texts((View) activity.findViewById(R.id.overlayTekst).getParent());
		ViewGroup knoppen = activity.findViewById(R.id.buttonContainer);
		// The last child of the button container is tapped; the alerts these tests meet close with
		// it.
		knoppen.getChildAt(knoppen.getChildCount() - 1).performClick();
		return tekst;
	}

	static void assertContains(String verwacht, String tekst) {
		assertTrue(tekst, tekst.contains(verwacht));
	}
}
