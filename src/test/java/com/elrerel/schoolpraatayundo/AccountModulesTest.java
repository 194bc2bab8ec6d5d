/*
 * Robolectric tests that drive the Formulieren, Overblijven and Blog menus through the real
 * screens against the server replacement that AppRun holds. Each test starts the school's home,
 * opens a menu from the drawer and logs in on the screen the module shows first, then checks which
 * screen follows and what the server received. Results are read back in two ways: the URL a
 * WebView loaded, whose token query parameter the server redeems for the account's address, and
 * the fields of the last call the server recorded for an action. The login, typing and alert
 * helpers come from AccountTest.
 */
package com.elrerel.schoolpraatayundo;

import static com.elrerel.schoolpraatayundo.AccountTest.assertContains;
import static com.elrerel.schoolpraatayundo.AccountTest.inloggen;
import static com.elrerel.schoolpraatayundo.AccountTest.melding;
import static com.elrerel.schoolpraatayundo.AccountTest.typ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.StartGecombineerd;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren.WebView;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven.AccountAanvullenOfBijwerken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountModulesTest {

	/** Each test is a run of its own, on a school without a whitelist unless the test makes it one. */
	@After
	public void appSluiten() throws Exception {
		// The server is not stopped between these tests, so AppRun.server() reuses it, and this
		// call sets school 172's whitelist back to no addresses; otherwise the list set in
		// blogOpWhitelistSchool would still refuse logins in later tests.
		AppRun.server().whitelist(172);
		BaseModel.releaseAll();
	}

	/** Logged in with a complete account, the forms page loads with the one-time token of 777. */
	@Test
	public void formulierenMetEenmaligToken() throws Exception {
		SchoolActivity school = AppRun.home().get();
		// Not yet logged in, the Formulieren menu shows the login screen first; this account is
		// complete, so no completion form follows the login.
		inloggen(AppRun.openMenu(school, "Formulieren", Inloggen.class), "ouder@regenboog.test", "geheim172");
		// Waits until the forms WebView has loaded a URL, then returns it.
		String url = geladen(AppRun.scherm(school, WebView.class), R.id.fragmentActieveSchoolFormulierenWebview);
		assertTrue(url, url.startsWith("https://www.formhost.example//formulieren.php?viaapp=j&schoolid=172&token="));
		// The server redeems the token for the address that logged in, which ties the URL's token
		// to this login.
		assertEquals("ouder@regenboog.test", AppRun.server.inwisselen(Uri.parse(url).getQueryParameter("token")));
	}

	/** An account without a name is sent to the form that asks to complete it. */
	@Test
	public void formulierenMetOnvolledigAccount() throws Exception {
		// The account has a role in its values but no first or last name, and that gap is what
		// makes the forms module ask to complete it.
		AppRun.server().addAccount(172, "{email: 'naamloos@regenboog.test', wachtwoord: 'w8woord', waarden: {algemeen_account_rol: 'moeder'}}");
		SchoolActivity school = AppRun.home().get();
		inloggen(AppRun.openMenu(school, "Formulieren", Inloggen.class), "naamloos@regenboog.test", "w8woord");
		// Fully qualified because the overblijven class of the same name is imported; the test
		// only waits for this screen to show.
		AppRun.scherm(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.formulieren.AccountAanvullenOfBijwerken.class);
	}

	/** The account lacks a phone number; the person fills it in with consent and the page loads with its token. */
	@Test
	public void overblijvenAccountAanvullen() throws Exception {
		// Has a name but no phone number and no stored consent, so the Overblijven module shows
		// its completion form.
		AppRun.server().addAccount(172, "{email: 'overblijf@regenboog.test', wachtwoord: 'w8woord', voornaam: 'Ilse', achternaam: 'Smit'}");
		SchoolActivity school = AppRun.home().get();
		inloggen(AppRun.openMenu(school, "Overblijven", Inloggen.class), "overblijf@regenboog.test", "w8woord");
		View form = AppRun.scherm(school, AccountAanvullenOfBijwerken.class).getView();
		View verder = form.findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenImageViewVerder);
		typ(form, R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenEditTextTelefoon, "06-87654321");
		// The first tap has the phone filled in but the consent box unchecked; the alert must list
		// the consent as missing, and melding closes it.
		verder.performClick();
		assertContains("- Akkoord met de overblijfvoorwaarden en de overblijfregeling", melding(school));
		((CheckBox) form.findViewById(R.id.fragmentActieveSchoolOverblijvenAccountAanvullenOfBijwerkenCheckBoxAkkoord)).setChecked(true);
		// With consent given, the form is saved and the module moves on to its WebView.
		verder.performClick();
		String url = geladen(AppRun.scherm(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.overblijven.WebView.class),
				R.id.fragmentActieveSchoolOverblijvenWebview);
		assertTrue(url, url.startsWith("https://www.klassenportaal.example//overblijven.php?viaapp=j&schoolid=172&token="));
		assertEquals("overblijf@regenboog.test", AppRun.server.inwisselen(Uri.parse(url).getQueryParameter("token")));
		// The update call sent the phone number typed into the form.
		assertEquals("06-87654321", AppRun.laatste("UPDATE_ACCOUNT_VOOR_OVERBLIJF_MODULE").get("telefoon"));
	}

	/**
	 * On a whitelist school the blog needs a login by an admitted address, then the role;
	 * the login also opens the menus closed for parents.
	 */
	@Test
	public void blogOpWhitelistSchool() throws Exception {
		AppRun.server().addAccount(172, "{email: 'blog@regenboog.test', wachtwoord: 'w8woord', voornaam: 'Ruben', achternaam: 'Mulder'}");
		AppRun.server.whitelist(172, "ouder@regenboog.test", "blog@regenboog.test");
		SchoolActivity school = AppRun.home().get();
		Inloggen inloggen = AppRun.openMenu(school, "Blog", Inloggen.class);
		// This address logs in with this password in AccountTest, so the refusal here comes from
		// the whitelist.
		inloggen(inloggen, "vader@regenboog.test", "geheim172");
		assertContains("Dit e-mailadres is niet bekend bij de school.", melding(school));
		inloggen(inloggen, "blog@regenboog.test", "w8woord");
		// The blog account has no role yet, so the chat module's role form comes next.
		View rol = AppRun.scherm(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.AccountAanvullenOfBijwerken.class).getView();
		((RadioButton) rol.findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeVader)).setChecked(true);
		rol.findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenImageViewOpslaan).performClick();
		Fragment blog = AppRun.scherm(school, StartGecombineerd.class);
		AppRun.waitFor("blog list", () -> AppRun.texts(blog.getView()).contains("Welkom op ons blog"));
		// The Vader button is sent as the role vader.
		assertEquals("vader", AppRun.laatste("UPDATE_ACCOUNT_VOOR_CHAT").get("rol"));
		// No login screen is expected here: the menu opens its information page directly.
		Fragment protocollen = AppRun.openMenu(school, "Protocollen", com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.Start.class);
		AppRun.waitFor("closed menu", () -> AppRun.texts(protocollen.getView()).contains("Protocol medicijnen"));
	}

	/** The URL the web page of the fragment loaded. */
	private static String geladen(Fragment fragment, int webViewId) {
		android.webkit.WebView pagina = fragment.getView().findViewById(webViewId);
		// Polls the shadow WebView because the page loads after the fragment appears; null means
		// nothing has loaded yet.
		AppRun.waitFor("page", () -> shadowOf(pagina).getLastLoadedUrl() != null);
		return shadowOf(pagina).getLastLoadedUrl();
	}
}
