/*
 * Robolectric tests of sharing the open page through the options menu of the header button.
 * Choosing e-mail builds a chooser around a send intent that carries the article's photo as a
 * content stream. Choosing Twitter first sends the person through an OAuth login on a local
 * TwitterServer, then posts tweets there. gymzaal() opens news item 305 of school 172 only once
 * its photo is stored, because both shares attach it; kies() opens the menu and performs an item
 * by its title.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.internal.view.menu.MenuBuilder;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.schoolpraatayundo.dataClasses.Nieuws;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.LeesVerder;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.Start;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ShareTest {

	@Test
	public void emailSendsTitleTextAndPhoto() throws Exception {
		SchoolActivity school = gymzaal().get();
		kies(school, "E-mail");

		// The chooser wraps the real send intent, found under EXTRA_INTENT.
		Intent kiezer = shadowOf(school).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, kiezer.getAction());
		Intent mail = kiezer.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Nieuwe gymzaal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// trim allows for whitespace the app puts around the text.
		assertEquals("De gymzaal is klaar.", mail.getStringExtra(Intent.EXTRA_TEXT).trim());
		// The mail app reads the attachment through the app's provider.
		Uri bijlage = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// Reading through the content resolver checks that the provider serves the same bytes as
		// the stub's nieuws3.png.
		try (InputStream in = school.getContentResolver().openInputStream(bijlage)) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/nieuws3.png")), in.readAllBytes());
		}
	}

	@Test
	public void twitterLogsInOnceThenTweets() throws Exception {
		TwitterServer twitter = TwitterServer.start("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		// twitter4j reads its URLs from these properties when it is first used.
		System.setProperty("twitter4j.restBaseURL", twitter.url() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter.url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter.url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", twitter.url() + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter.url() + "oauth/access_token");
		// The activity starts only after the properties are set, so twitter4j's first use sees
		// them.
		ActivityController<SchoolActivity> controller = gymzaal();
		SchoolActivity school = controller.get();

		// Not logged in yet: the browser opens Twitter's login page, which sends the person back.
		kies(school, "Twitter");
		Intent[] browser = new Intent[1];
		// The assignment inside the lambda keeps the started intent; it is polled because the
		// login starts in the background.
		AppRun.waitFor("browser", () -> (browser[0] = shadowOf(school).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
		HttpURLConnection pagina = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// Redirects are not followed, so the Location header with the app's callback can be read.
		pagina.setInstanceFollowRedirects(false);
		String terug = pagina.getHeaderField("Location");
		assertTrue(terug, terug.startsWith("oauth://schoolpraatschoolspecifiekcallback?"));
		// Delivering the callback as a new intent to the running activity finishes the login, as
		// the browser's return would.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(terug)));
		AppRun.waitFor("logged in", () -> "Je kan nu berichten versturen".equals(ShadowToast.getTextOfLatestToast()));

		// Logged in: the tweet dialog, at most 140 characters.
		kies(school, "Twitter");
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText tekst = dialog.findViewById(R.id.tweetTekst);
		assertEquals("Nieuwe gymzaal", tekst.getText().toString());
		// Exactly 140 characters: the prefix is padded with x and cut, so adding one character
		// gives 141 and must be refused with a toast naming both numbers.
		String tweet = ("Nieuwe gymzaal, kom kijken! " + "x".repeat(140)).substring(0, 140);
		tekst.setText(tweet + "!");
		dialog.findViewById(R.id.tweetOK).performClick();
		assertEquals("De tweet is 141 karakters terwijl die maar 140 karakters mag zijn", ShadowToast.getTextOfLatestToast());
		tekst.setText(tweet);
		dialog.findViewById(R.id.tweetOK).performClick();
		AppRun.waitFor("dialog closed", () -> !dialog.isShowing());
		assertEquals("Tweet is verstuurd", ShadowToast.getTextOfLatestToast());
		// The stub server records each status update with its media bytes.
		assertEquals(1, twitter.tweets.size());
		assertEquals(tweet, twitter.tweets.get(0).status);
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/nieuws3.png")), twitter.tweets.get(0).media);

		// A page without a photo goes out as text only.
		AppRun.tapRow(lijst(school, "Informatie", com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.Start.class), "Schooltijden");
		AppRun.fragment(school, com.elrerel.schoolpraatayundo.fragments.actieveSchool.informatie.LeesVerder.class);
		kies(school, "Twitter");
		// The text is left as prefilled, the page's title.
		ShadowDialog.getLatestDialog().findViewById(R.id.tweetOK).performClick();
		AppRun.waitFor("second tweet", () -> twitter.tweets.size() == 2);
		assertEquals("Schooltijden", twitter.tweets.get(1).status);
		assertNull(twitter.tweets.get(1).media);
	}

	/** Opens the news article "Nieuwe gymzaal" once its photo is on the device. */
	private static ActivityController<SchoolActivity> gymzaal() throws Exception {
		ActivityController<SchoolActivity> controller = AppRun.home();
		ListView nieuws = lijst(controller.get(), "Nieuws", Start.class);
		// getAfbeeldingApp stays empty until the photo is on the device; waiting keeps the shares
		// from running without an attachment.
		AppRun.waitFor("photo", () -> !((Nieuws) Factory.getNieuwsHandlerInstance(172).getObjectByID(305)).getAfbeeldingApp().isEmpty());
		AppRun.tapRow(nieuws, "Nieuwe gymzaal");
		AppRun.fragment(controller.get(), LeesVerder.class);
		return controller;
	}

	/** Opens a menu through the drawer; its list of pages. */
	private static ListView lijst(SchoolActivity school, String menu, Class<? extends Fragment> start) {
		// openMenu opens the menu and returns its start fragment, whose standard list view holds
		// the pages.
		return AppRun.openMenu(school, menu, start).getView().findViewById(R.id.fragmentActieveSchoolStandaardListView);
	}

	/** Taps the options button, then the item with this title in the menu that opens. */
	private static void kies(SchoolActivity school, String titel) {
		school.findViewById(R.id.drawerCenterSettings).performClick();
		// The cast gives performItemAction, which runs the item as a tap would.
		MenuBuilder menu = (MenuBuilder) shadowOf(school).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(titel)) {
				// An item that exists but is hidden fails the test.
				assertTrue(titel + " shown", menu.getItem(i).isVisible());
				menu.performItemAction(menu.getItem(i), 0);
				return;
			}
		}
		fail("no " + titel + " in the menu");
	}
}
