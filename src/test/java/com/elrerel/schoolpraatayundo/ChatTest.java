/*
 * Robolectric tests of the chat module, each run against a fresh server replacement and a fresh
 * app state. A test reaches the chat by starting the school's home, opening Chat from the drawer
 * and logging in. It then taps through screens and overlays by the texts they show, waits with
 * AppRun.waitFor until the expected texts appear, and checks the calls the server recorded. The
 * test itself plays the host: it hands pushes to the messaging service, answers document and
 * gallery picks with a result intent, and lets a content provider stand in for the media store.
 * Rows are searched only among a list's laid-out children, and the class's tall screen lets more
 * of them be laid out.
 */
package com.elrerel.schoolpraatayundo;

import static com.elrerel.schoolpraatayundo.AccountTest.assertContains;
import static com.elrerel.schoolpraatayundo.AccountTest.inloggen;
import static com.elrerel.schoolpraatayundo.AccountTest.melding;
import static com.elrerel.schoolpraatayundo.AccountTest.typ;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.account.Inloggen;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.AanmakenGroepKeuze;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.AanmakenOnderwerpEnBericht;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.AccountAanvullenOfBijwerken;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.GroepAanmeldenSelectie;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.GroepNiveauSelectie;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.GroepenBeheren;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.OverzichtBerichten;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.chat.OverzichtGesprekken;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import host.DeviceProvider;

/**
 * The chat of a logged-in parent against the server replacement. Petra (ouder@regenboog.test) is in
 * groups 11 and 13, with the group conversation "Schoolreisje" (two messages unread, a pdf and a
 * photo of Juf Anne) and her closed conversation "Ziekmelding".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ChatTest {

	/** Each test is a run of its own: the app's static state goes, as when its process ends, and the server starts anew. */
	@After
	public void appSluiten() {
		// Clears the app's static state, including its login, as when the process ends.
		BaseModel.releaseAll();
		// Unlike AccountTest, this also stops the server and drops it, so the next AppRun.server()
		// starts a new one; these tests add messages, groups and accounts that would otherwise
		// carry over.
		AppRun.server.stop();
		AppRun.server = null;
	}

	/** Chat sends a person to log in, an account without a role to the role form, then to its groups. */
	@Test
	public void chatStarten() throws Exception {
		// The account has no role values, so after login the chat asks for the relation to the
		// child.
		AppRun.server().addAccount(172, "{email: 'eva@regenboog.test', wachtwoord: 'w8woord', voornaam: 'Eva', achternaam: 'Smit'}");
		SchoolActivity school = inChat("eva@regenboog.test", "w8woord");
		View rol = AppRun.scherm(school, AccountAanvullenOfBijwerken.class).getView();
		((RadioButton) rol.findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenRelatieKeuzeMoeder)).setChecked(true);
		rol.findViewById(R.id.fragmentActieveSchoolChatAccountAanvullenOfBijwerkenImageViewOpslaan).performClick();
		// Saving the role leads to group management, because this account is in no group yet.
		AppRun.scherm(school, GroepenBeheren.class);
		assertEquals("moeder", AppRun.laatste("UPDATE_ACCOUNT_VOOR_CHAT").get("rol"));
	}

	/** "verder" needs a group; joining asks the group's password (a wrong one fails), leaving asks to confirm. */
	@Test
	public void groepenBeheren() throws Exception {
		// This account has a role but no groups, so after login the chat opens group management
		// instead of the conversation list.
		AppRun.server().addAccount(172, "{email: 'sam@regenboog.test', wachtwoord: 'w8woord', voornaam: 'Sam', achternaam: 'Jansen',"
				+ " waarden: {algemeen_account_rol: 'vader'}}");
		SchoolActivity school = inChat("sam@regenboog.test", "w8woord");
		View beheren = AppRun.scherm(school, GroepenBeheren.class).getView();
		// With no group joined, verder is refused with an alert.
		beheren.findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenImageViewVerder).performClick();
		assertContains("Meld u eerst aan voor een groep.", melding(school));

		beheren.findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenImageViewGroepToevoegen).performClick();
		// Joining goes through two lists, first the level and then the group within it; the join
		// overlay follows.
		AppRun.tapRow(AppRun.scherm(school, GroepNiveauSelectie.class).getView().findViewById(R.id.fragmentActieveSchoolGroepNiveauSelectieListViewGroepen), "Onderbouw");
		AppRun.tapRow(AppRun.scherm(school, GroepAanmeldenSelectie.class).getView().findViewById(R.id.fragmentActieveSchoolGroepAanmeldenSelectieListViewGroepen), "Groep 3");
		// groep7 is not the password of Groep 3, so the join fails. The failure text is looked up
		// across the whole window and closed with its OK button instead of through melding.
		aanmelden(school, "Tim", "groep7");
		toont(school.getWindow().getDecorView(), "Aan- of afmelden is mislukt, probeer het later opnieuw.");
		knop(school, "OK");
		// The right password joins the group and returns to the list.
		aanmelden(school, "Tim", "groep3");
		View lijst = AppRun.scherm(school, GroepenBeheren.class).getView();
		toont(lijst, "Onderbouw - Groep 3");
		// The device's push settings for school 172 now hold only the joined group, here id 12, in
		// the @id@ form.
		assertEquals("@12@", AppRun.server.pushInstellingen("device-1", 172));

		// Tapping a joined group's row asks to leave it, and Ja confirms.
		AppRun.tapRow(lijst.findViewById(R.id.fragmentActieveSchoolChatGroepenBeherenListViewGroepen), "Onderbouw - Groep 3");
		knop(school, "Ja");
		AppRun.waitFor("group left", () -> !AppRun.texts(lijst).contains("Groep 3"));
		// Leaving is recorded as a participation call of the kind uitschrijven.
		assertEquals("uitschrijven", AppRun.laatste("CREATE_CHAT_GESPREK_DEELNAMEN").get("soort"));
	}

	/** The list shows each conversation's last message and unread count, on opening and after a push. */
	@Test
	public void gesprekkenOverzicht() throws Exception {
		// This account has a role and groups, so the login lands on the conversation list.
		SchoolActivity school = inChat("ouder@regenboog.test", "geheim172");
		View lijst = AppRun.scherm(school, OverzichtGesprekken.class).getView();
		// toont wants each text to end a line, so 2 must be a line of its own, the unread count,
		// and not a digit inside another text.
		toont(lijst, "Schoolreisje", "Juf Anne: Zo was het vorig jaar.", "2", "Ziekmelding", "Meester Bas: Beterschap voor Tim!");

		// The message is added to conversation 1 on the server first, so the refresh that the push
		// starts finds it.
		AppRun.server.chatBericht(1, "Juf Anne", "Vergeet de regenjas niet.");
		push(1);
		// The last message changes and the unread count goes from 2 to 3.
		toont(lijst, "Juf Anne: Vergeet de regenjas niet.", "3");
	}

	/** A new conversation with a group needs a message; its file goes up with it and it joins the list. */
	@Test
	public void nieuwGesprek() throws Exception {
		SchoolActivity school = inChat("ouder@regenboog.test", "geheim172");
		AppRun.scherm(school, OverzichtGesprekken.class);
		// The header's settings button opens a choice overlay, and Chatten in it starts a new
		// conversation.
		school.findViewById(R.id.drawerCenterSettings).performClick();
		knop(school, "Chatten");
		AppRun.tapRow(AppRun.scherm(school, AanmakenGroepKeuze.class).getView().findViewById(R.id.fragmentActieveSchoolChatGroepKeuzeListViewGroepen), "Onderbouw - Groep 1-2");
		Fragment aanmaken = AppRun.scherm(school, AanmakenOnderwerpEnBericht.class);
		View nieuw = aanmaken.getView();
		View verstuur = nieuw.findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtVerstuurChat);
		typ(nieuw, R.id.fragmentChatAanmakenOnderwerpEnBerichtOnderwerp, "Gymkleding");
		// Sending with a subject but no message is refused, and the alert lists the empty field.
		verstuur.performClick();
		assertContains("- Bericht", melding(school));

		typ(nieuw, R.id.fragmentChatAanmakenOnderwerpEnBerichtBericht, "Waar is de gymtas van Tim?");
		// paklijst.pdf is copied into the cache as Gymrooster.pdf, so the screen must show the
		// picked file's own name and not the source name.
		kies(school, nieuw.findViewById(R.id.fragmentChatAanmakenOnderwerpEnBerichtBijlageToevoegen), "paklijst.pdf", "Gymrooster.pdf");
		toont(nieuw, "Gymrooster.pdf");
		verstuur.performClick();
		// The compose screen leaves once the send has succeeded.
		AppRun.waitFor("back to the list", () -> !aanmaken.isAdded());
		toont(AppRun.scherm(school, OverzichtGesprekken.class).getView(), "Gymkleding", "Petra de Vries: Waar is de gymtas van Tim?");
		Map<String, String> verstuurd = AppRun.laatste("CREATE_CHAT_GESPREK");
		// Groep 1-2 is sent as group 11, and the file goes under its picked name.
		assertEquals("11 Gymrooster.pdf", verstuurd.get("groepid") + " " + verstuurd.get("bestand_naam"));
		// The upload is the file's bytes in Base64, compared here with the source file on disk.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/paklijst.pdf")), Base64.getDecoder().decode(verstuurd.get("uploadData")));
	}

	/** Others' and own messages under their date, a photo shown, a file opened by another app, the read marker; a closed one has no input. */
	@Test
	public void gesprekLezen() throws Exception {
		SchoolActivity school = inChat("ouder@regenboog.test", "geheim172");
		ListView berichten = gesprek(school, "Schoolreisje");
		toont(berichten, "Zo was het vorig jaar.");
		// The times are cut first: a line such as 09:15 goes, as does the file row's name and
		// size. Only the text before the photo message is kept, which leaves the date header, the
		// sender names and the message texts in their order.
		assertEquals("Gisteren\nJuf Anne\nVolgende week gaan we naar de dierentuin.\nMoeten de kinderen lunch meenemen?\nJuf Anne\nJa, hier is de paklijst.",
				AppRun.texts(berichten).replaceAll("\\d\\d:\\d\\d\n|Paklijst.pdf\n1 kB\n", "").split("\nZo was")[0]);
		// The photo message's row must get the real image, which loads after the row's text.
		AppRun.waitFor("the photo", () -> foto(rij(berichten, "Zo was het vorig jaar.")));

		// The button's drawable before the download, kept to see when it is replaced.
		Drawable downloaden = bestandActie(berichten).getDrawable();
		// The first tap downloads the file, and the icon swaps once the file is stored.
		bestandActie(berichten).performClick();
		AppRun.waitFor("the file downloaded", () -> bestandActie(berichten).getDrawable() != downloaden);
		// The second tap opens the stored file in another app through a view intent.
		bestandActie(berichten).performClick();
		Intent bekijken = shadowOf(school).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, bekijken.getAction());
		// Reading the intent's URI through the content resolver must give the same bytes as the
		// server's file.
		try (InputStream in = school.getContentResolver().openInputStream(bekijken.getData())) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/paklijst.pdf")), in.readAllBytes());
		}
		// The read marker is sent some time after the conversation opened, so the test waits for
		// that call.
		AppRun.waitFor("read marker", () -> !AppRun.server.ontvangen("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN").isEmpty());
		// The highest message sequence number seen is sent as 4.
		assertEquals("4", AppRun.laatste("UPDATE_CHAT_GESPREK_DEELNEMER_HOOGSTE_DOORLOOPNUMMER_GEZIEN").get("hoogste_doorloopnummer_gezien"));

		school.onBackPressed();
		AppRun.waitFor("back to the list", () -> !berichten.isAttachedToWindow());
		// The parent of the message list is the conversation screen, which holds the input bar.
		View afgesloten = (View) gesprek(school, "Ziekmelding").getParent();
		toont(afgesloten, "Beterschap voor Tim!");
		// A closed conversation hides its bottom bar with the input.
		assertFalse(afgesloten.findViewById(R.id.fragmentChatOverzichtBerichtenRelativeLayoutBottom).isShown());
	}

	/** Sending a text and a photo, deleting an own message, and leaving the conversation. */
	@Test
	public void gesprekSchrijven() throws Exception {
		SchoolActivity school = inChat("ouder@regenboog.test", "geheim172");
		ListView berichten = gesprek(school, "Schoolreisje");
		View scherm = (View) berichten.getParent();
		typ(scherm, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "Tot dan!");
		scherm.findViewById(R.id.fragmentChatOverzichtBerichtenButtonStuur).performClick();
		// A sent message shows under a Vandaag header.
		toont(berichten, "Vandaag", "Tot dan!");

		// a photo from the gallery, the second of the device's photos
		Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
		// From here the MediaStore URI is served by DeviceProvider, set up on the line above.
		Uri galerij = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		ContentValues klas = new ContentValues();
		klas.put(MediaStore.MediaColumns.DISPLAY_NAME, "klas.png");
		school.getContentResolver().insert(galerij, klas);
		ContentValues plein = new ContentValues();
		plein.put(MediaStore.MediaColumns.DISPLAY_NAME, "schoolplein.png");
		// The second of the two inserted images is the one picked, so a picker that took the first
		// would fail the name check below.
		Uri gekozen = school.getContentResolver().insert(galerij, plein);
		try (OutputStream uit = school.getContentResolver().openOutputStream(gekozen)) {
			// Fills the picked entry with the png that the upload must match.
			uit.write(Files.readAllBytes(Paths.get("stubs/data/files/foto1.png")));
		}
		Intent kiezen = new Intent(Intent.ACTION_PICK).setType("image/*");
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.gallery";
		app.activityInfo.name = "com.example.gallery.Pick";
		// Registers a gallery activity for the pick intent, so that the intent resolves on the
		// test device.
		shadowOf(school.getPackageManager()).addResolveInfoForIntent(kiezen, app);
		// The attachment button opens an overlay that lists its sources.
		scherm.findViewById(R.id.fragmentChatOverzichtBerichtenImageViewBijlagen).performClick();
		knop(school, "Afbeelding uit bibliotheek");
		AppRun.waitFor("the gallery", () -> shadowOf(school).peekNextStartedActivityForResult() != null);
		// Answers the gallery's start with the chosen image's URI, as a gallery would.
		shadowOf(school).receiveResult(shadowOf(school).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gekozen));
		typ(scherm, R.id.fragmentChatOverzichtBerichtenEditTextBericht, "Het plein, één zandbak");
		scherm.findViewById(R.id.fragmentChatOverzichtBerichtenButtonStuur).performClick();
		// The sent photo is the list's last row and must show its image.
		AppRun.waitFor("own photo", () -> foto(berichten.getChildAt(berichten.getChildCount() - 1)));
		toont(berichten, "Het plein, één zandbak");
		Map<String, String> foto = AppRun.laatste("CREATE_CHAT_GESPREK_BERICHT");
		// Sent with the type afbeelding, under the display name given at insert.
		assertEquals("afbeelding schoolplein.png", foto.get("bestand_type") + " " + foto.get("bestand_naam"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/foto1.png")), Base64.getDecoder().decode(foto.get("uploadData")));

		View tekst = rij(berichten, "Tot dan!");
		// Calls the list's long-click listener directly with the row and its position, which opens
		// the message's menu.
		berichten.getOnItemLongClickListener().onItemLongClick(berichten, tekst, berichten.getPositionForView(tekst), 0);
		knop(school, "Bericht verwijderen");
		toont(berichten, "Dit bericht is verwijderd");
		// The placeholder replaces the text, and the text must not show anywhere in the list.
		assertFalse(AppRun.texts(berichten).contains("Tot dan!"));

		// Inside a conversation, the settings button asks to leave it, and Ja confirms.
		school.findViewById(R.id.drawerCenterSettings).performClick();
		knop(school, "Ja");
		View lijst = AppRun.scherm(school, OverzichtGesprekken.class).getView();
		toont(lijst, "Ziekmelding");
		// The conversation that was left is gone from the list, and the other one stays.
		assertFalse(AppRun.texts(lijst).contains("Schoolreisje"));
	}

	/** The unread count shows on the navigation button and the Chat menu row, and goes once read. */
	@Test
	public void ongelezenTellingen() throws Exception {
		SchoolActivity school = inChat("ouder@regenboog.test", "geheim172");
		TextView badge = school.findViewById(R.id.drawerCenterNavigatieBadge);
		// The navigation button's badge shows the 2 unread messages of Schoolreisje.
		AppRun.waitFor("badge 2", () -> badge.isShown() && badge.getText().toString().equals("2"));
		AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT);
		ListView menu = school.findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		// The Chat row shows exactly its title and its count, each on a line.
		assertEquals("Chat\n2\n", AppRun.texts(rij(menu, "Chat")));
		// Back closes the open drawer.
		school.onBackPressed();

		gesprek(school, "Schoolreisje");
		// Opening the conversation reads its messages, so the badge hides.
		AppRun.waitFor("badge gone", () -> !badge.isShown());
	}

	/** A tapped chat push opens the app at that conversation. */
	@Test
	public void getiktePushOpentHetGesprek() throws Exception {
		// A first run logs in and reaches the list, then goes to the background; its login stays
		// because the app state is not released here.
		ActivityController<SchoolActivity> eerst = AppRun.home();
		inloggen(AppRun.openMenu(eerst.get(), "Chat", Inloggen.class), "ouder@regenboog.test", "geheim172");
		AppRun.scherm(eerst.get(), OverzichtGesprekken.class);
		eerst.pause().stop();

		// With the app in the background, the push is posted as a notification.
		push(1);
		List<Notification> meldingen = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The notification's content intent starts the app again, and its saved intent carries the
		// conversation to open.
		SchoolActivity school = AppRun.home(shadowOf(meldingen.get(0).contentIntent).getSavedIntent()).get();
		// The new run opens conversation 1 directly on its messages.
		toont(AppRun.scherm(school, OverzichtBerichten.class).getView(), "Schoolreisje", "Zo was het vorig jaar.");
	}

	/** Opens the chat of the school's home and logs in with the account. */
	private static SchoolActivity inChat(String email, String wachtwoord) throws Exception {
		SchoolActivity school = AppRun.home().get();
		// Logs in on the login screen that the Chat menu shows first.
		inloggen(AppRun.openMenu(school, "Chat", Inloggen.class), email, wachtwoord);
		return school;
	}

	/** Taps the conversation in the list and returns the list of its messages. */
	private static ListView gesprek(SchoolActivity school, String onderwerp) {
		// Taps the conversation's row by its subject.
		AppRun.tapRow(AppRun.scherm(school, OverzichtGesprekken.class).getView().findViewById(R.id.fragmentChatGesprekkenOverzichtListView), onderwerp);
		View scherm = AppRun.scherm(school, OverzichtBerichten.class).getView();
		// Waits for the subject on the message screen before returning its list.
		toont(scherm, onderwerp);
		return scherm.findViewById(R.id.fragmentChatOverzichtBerichtenListView);
	}

	/** Fills in the join overlay of a group and taps "Aanmelden". */
	private static void aanmelden(SchoolActivity school, String kind, String wachtwoord) {
		// The overlay's view is found as the parent of its password field.
		View overlay = (View) school.findViewById(R.id.overlayChatGroepAanmeldenEditTextWachtwoord).getParent();
		typ(overlay, R.id.overlayChatGroepAanmeldenEditTextNaamleerling, kind);
		typ(overlay, R.id.overlayChatGroepAanmeldenEditTextWachtwoord, wachtwoord);
		school.findViewById(R.id.overlayChatGroepAanmeldenButtonAanmelden).performClick();
	}

	/** Taps the attachment button and "Bestand", and hands the screen the file as the host's document picker would. */
	private static void kies(SchoolActivity school, View bijlage, String bron, String naam) throws Exception {
		bijlage.performClick();
		knop(school, "Bestand");
		// The copy in the cache gets the given name, so the app sees naam as the file's name.
		File bestand = new File(school.getCacheDir(), naam);
		Files.copy(Paths.get("stubs/data/files", bron), bestand.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Waits until the app has started the document picker for a result.
		AppRun.waitFor("document picker", () -> shadowOf(school).peekNextStartedActivityForResult() != null);
		Intent kiezer = shadowOf(school).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, kiezer.getAction());
		// Answers with a file URI that points at the copy.
		shadowOf(school).receiveResult(kiezer, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bestand)));
	}

	/** Firebase hands the app a chat push about the conversation. */
	private static void push(int gesprekId) {
		// The payload names the Chat module, school 172 and the conversation id, in the shape the
		// service reads from a Firebase message.
		RemoteMessage bericht = new RemoteMessage.Builder("device-1").addData("message", "Nieuw chatbericht")
				.addData("extraData", "{\"module\":\"Chat\",\"data\":{\"schoolid\":172,\"menuid\":21,\"id\":" + gesprekId + "}}").build();
		// A new service instance gets the message, as when a push arrives.
		Robolectric.buildService(FrisbeeFcmListenerService.class).create().get().onMessageReceived(bericht);
	}

	/** The download/open button of the file message. */
	private static ImageView bestandActie(ListView berichten) {
		return rij(berichten, "Paklijst.pdf").findViewById(R.id.listviewChatGesprekBerichtItemButtonBestandActie);
	}

	/** Whether the row of a message shows its photo (64 by 48 pixels) rather than the placeholder. */
	private static boolean foto(View rij) {
		ImageView foto = rij.findViewById(R.id.listviewChatGesprekBerichtItemImageView);
		// A loaded photo is told apart from the placeholder by a bitmap 64 pixels wide.
		return foto != null && foto.isShown() && foto.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 64;
	}

	/** The row of the list that shows the text, or null. */
	private static View rij(ListView lijst, String tekst) {
		for (int i = 0; i < lijst.getChildCount(); i++) {
			// The line break after the text means the text must end a line: Tot dan! matches a row
			// with the line Tot dan! but not one with Tot dan!!.
			if (AppRun.texts(lijst.getChildAt(i)).contains(tekst + "\n")) {
				return lijst.getChildAt(i);
			}
		}
		// null when no laid-out row shows the text.
		return null;
	}

	/** Taps the shown button with the text, of an overlay of the activity. */
	private static void knop(Activity activity, String tekst) {
		View[] knop = new View[1];
		// The array carries the found view out of the lambda, which can only read effectively
		// final locals.
		AppRun.waitFor("button " + tekst, () -> (knop[0] = zoek(activity.getWindow().getDecorView(), tekst)) != null);
		knop[0].performClick();
	}

	private static View zoek(View view, String tekst) {
		// A view counts only if it is a shown TextView whose whole text equals tekst.
		View gevonden = view instanceof TextView && view.isShown() && tekst.equals(((TextView) view).getText().toString()) ? view : null;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View kind = zoek(((ViewGroup) view).getChildAt(i), tekst);
			// A match in a child replaces an earlier one, so the last shown match in depth-first
			// order is the one returned.
			gevonden = kind != null ? kind : gevonden;
		}
		return gevonden;
	}

	/** Waits until the view shows all the texts. */
	private static void toont(View view, String... teksten) {
		AppRun.waitFor(String.join(", ", teksten), () -> {
			String getoond = AppRun.texts(view);
			for (String tekst : teksten) {
				// Each text must end a line of the view's texts, as in rij.
				if (!getoond.contains(tekst + "\n")) {
					return false;
				}
			}
			return true;
		});
	}
}
