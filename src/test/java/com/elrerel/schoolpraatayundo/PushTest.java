/*
 * Robolectric tests that feed data-only messages into FrisbeeFcmListenerService.onMessageReceived
 * through push(), then read back what the app made of them. The checks cover notifications in the
 * shadow NotificationManager, badge-count broadcasts kept by the shadow application, local
 * broadcasts, and the activity a tapped notification starts. A tap is played by taking the intent
 * saved in the first notification's content PendingIntent and starting SchoolActivity with it
 * through AppRun.home. Tests that open a home keep its controller in the field, so the @After
 * method can pause and stop it.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.LeesVerder;
import com.elrerel.schoolpraatayundo.fragments.actieveSchool.nieuws.Start;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import schoolserver.SchoolServer;

/** Push messages as Firebase hands them to the app, tapping them, new push tokens, and the app icon's badge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PushTest {

	/** The school's home a test opened; it goes to the background afterwards, so it stops following the menus. */
	private ActivityController<SchoolActivity> home;

	/**
	 * Runs after every test; tests that never open a home leave the field null, hence the check.
	 */
	@After
	public void naarAchtergrond() {
		if (home != null) {
			home.pause().stop();
		}
	}

	@Test
	public void aPushShowsANotificationOnTheChannelOfItsSoundSetsTheBadgeAndTellsTheScreens() {
		// Done before the pushes, so the launcher is present when their badges are set.
		launcherMetBadges();
		List<Intent> gemeld = new ArrayList<>();
		// The receiver collects every local broadcast with this action, and it is registered
		// before the pushes so none are missed.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				gemeld.add(intent);
			}
		}, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));

		// Each field name is followed by its value; the four pushes give a chat sound, another
		// sound, an empty sound and a badge without text.
		push("message", "Nieuw chatbericht", "badge", "3", "sound", "chat.mp3");
		push("alertBody", "Morgen vrij", "badge", "4", "sound", "push.caf");
		push("message", "Stil bericht", "sound", "");
		// This push has no text: the assertions expect only three notifications, yet its badge of
		// 7 is still set and it is still broadcast.
		push("badge", "7");

		List<String> kanalen = new ArrayList<>();
		List<String> teksten = new ArrayList<>();
		for (Notification melding : meldingen()) {
			kanalen.add(melding.getChannelId());
			teksten.add(melding.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		// The channel follows the sound field: chat.mp3 gives the CHAT channel, push.caf the plain
		// one, and an empty sound the NO_SOUND channel.
		assertEquals(List.of("SCHOOLPRAATAYUNDO_CHAT_fixed", "SCHOOLPRAATAYUNDO_fixed", "SCHOOLPRAATAYUNDO_NO_SOUND_fixed"), kanalen);
		assertEquals(List.of("Nieuw chatbericht", "Morgen vrij", "Stil bericht"), teksten);
		assertEquals(List.of(3, 4, 7), badges());
		// Polled because LocalBroadcastManager delivers through the main handler after
		// sendBroadcast returns; four means every push is announced, the badge-only one included.
		AppRun.waitFor("four broadcasts", () -> gemeld.size() == 4);
	}

	@Test
	public void tappingAPushOpensItsSchoolOnItsMenuAtTheNewsArticle() throws Exception {
		// the app was opened once and left; then a news push and a blog push arrive
		AppRun.home().pause().stop();
		// The extraData JSON names the module plus the school, menu and item ids; getikt() takes
		// the first notification, which the test expects to be this news push.
		push("message", "Lees over de gymzaal", "extraData", "{\"module\":\"Nieuws\",\"data\":{\"schoolid\":172,\"menuid\":3,\"id\":305}}");
		push("message", "Nieuw op het blog", "extraData", "{\"module\":\"Blog\",\"data\":{\"schoolid\":172,\"menuid\":16,\"id\":508}}");
		// Starting the home with the tapped intent means the app must read the push's extras to
		// choose the page.
		home = AppRun.home(getikt());
		SchoolActivity school = home.get();

		LeesVerder artikel = AppRun.fragment(school, LeesVerder.class);
		assertTrue(AppRun.texts(artikel.getView()).contains("Nieuwe gymzaal"));
		ViewPager pager = school.findViewById(R.id.drawerCenterPager);
		// The pager's current title proves the app also switched to the menu the push named, not
		// only opened the article.
		assertEquals("Nieuws", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		// the article's own header, back and share, and its photo, as when opened from the list
		AppRun.waitFor("back and share", () -> icoon(school, R.id.drawerCenterNavigatie) == R.drawable.icon_terug
				&& icoon(school, R.id.drawerCenterSettings) == R.drawable.icon_export);
		ViewPager galerij = artikel.getView().findViewById(R.id.imageGallery);
		// The gallery's adapter is filled after loading, so the test waits until it holds exactly
		// one photo.
		AppRun.waitFor("the photo", () -> galerij.getAdapter() != null && galerij.getAdapter().getCount() == 1);

		// Back from an article opened by a push must land on that menu's news list, with the menu
		// icon instead of the back icon.
		school.onBackPressed();
		View lijst = AppRun.scherm(school, Start.class).getView();
		AppRun.waitFor("the news list", () -> AppRun.texts(lijst).contains("Nieuwe gymzaal"));
		AppRun.waitFor("the list's header", () -> icoon(school, R.id.drawerCenterNavigatie) == R.drawable.icon_menu);
	}

	@Test
	public void tappingABlogPushOpensThePost() throws Exception {
		// Only one notification exists here, so getikt() taps this blog push for menu 16, item
		// 508.
		push("message", "Nieuw op het blog", "extraData", "{\"module\":\"Blog\",\"data\":{\"schoolid\":172,\"menuid\":16,\"id\":508}}");
		home = AppRun.home(getikt());
		SchoolActivity school = home.get();

		// The blog has its own class named LeesVerder, hence the full name beside the imported
		// news one.
		com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.LeesVerder bericht = AppRun.fragment(school,
				com.elrerel.schoolpraatayundo.fragments.actieveSchool.blogBerichten.LeesVerder.class);
		assertTrue(AppRun.texts(bericht.getView()).contains("Welkom op ons blog"));
	}

	@Test
	public void tappingAPushWithoutModuleShowsItsText() throws Exception {
		// Without extraData there is no module to open, so the text goes into the activity's alert
		// view under the title Nieuw pushbericht.
		push("message", "Denk aan de gymkleding");
		home = AppRun.home(getikt());
		SchoolActivity school = home.get();

		AppRun.waitFor("message dialog", () -> school.getAlertView().isViewOpen());
		// The whole decor view is read because the alert is drawn over the content.
		String scherm = AppRun.texts(school.getWindow().getDecorView());
		assertTrue(scherm, scherm.contains("Nieuw pushbericht") && scherm.contains("Denk aan de gymkleding"));
	}

	@Test
	public void aNewTokenMovesTheDevicesRegistrationsToIt() throws Exception {
		home = AppRun.home();
		SchoolServer server = AppRun.server();
		// The registration for device-1 and school 172 must exist first, otherwise the token
		// change would have nothing to move.
		String groepen = server.pushInstellingen("device-1", 172);
		assertNotNull(groepen);

		AppRun.pushToken("device-2");

		AppRun.waitFor("registration of device-2", () -> server.pushInstellingen("device-2", 172) != null);
		// Same group string under the new token, nothing left under the old one.
		assertEquals(groepen, server.pushInstellingen("device-2", 172));
		assertNull(server.pushInstellingen("device-1", 172));
	}

	@Test
	public void theBadgeIsClearedOnStartAndWhenTheSchoolsHomeResumes() throws Exception {
		launcherMetBadges();
		// Expected 3,0,0: the push sets 3, then opening the home sends 0 once on start and once
		// when the school's home resumes.
		push("badge", "3");
		home = AppRun.home();
		assertEquals(List.of(3, 0, 0), badges());

		push("badge", "4");
		// Pausing and resuming clears the new 4 once more, giving 3,0,0,4,0.
		home.pause().resume();
		assertEquals(List.of(3, 0, 0, 4, 0), badges());
	}

	/** The drawable resource that a header button of the school's home shows. */
	private static int icoon(SchoolActivity school, int knop) {
		// getCreatedFromResId is Robolectric's record of the resource a drawable came from, so it
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) school.findViewById(knop)).getDrawable()).getCreatedFromResId();
	}

	/** Hands the messaging service a message with the given data fields, as Firebase does. */
	private static void push(String... velden) {
		// The builder takes the message's destination.
		RemoteMessage.Builder bericht = new RemoteMessage.Builder("device-1");
		// velden must have an even length, alternating key and value.
		for (int i = 0; i < velden.length; i += 2) {
			bericht.addData(velden[i], velden[i + 1]);
		}
		// Each push goes through a newly built and created service instance.
		Robolectric.buildService(FrisbeeFcmListenerService.class).create().get().onMessageReceived(bericht.build());
	}

	private static List<Notification> meldingen() {
		Context app = RuntimeEnvironment.getApplication();
		// Lists the notifications posted so far; getikt() relies on their order.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The intent the system starts when the person taps the first notification. */
	private static Intent getikt() {
		// getSavedIntent is the intent stored in the PendingIntent, so starting the home with it
		// plays the tap.
		return shadowOf(meldingen().get(0).contentIntent).getSavedIntent();
	}

	/** A launcher that takes badge counts by broadcast, the way ShortcutBadger's default badger sends them. */
	private static void launcherMetBadges() {
		// The package and class need not exist; the shadow package manager only has to resolve a
		// receiver for the badge action.
		ComponentName ontvanger = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addReceiverIfNotPresent(ontvanger);
		pm.addIntentFilterForReceiver(ontvanger, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
	}

	/** The badge counts the launcher received, in order. */
	private static List<Integer> badges() {
		List<Integer> badges = new ArrayList<>();
		// The shadow application records broadcasts in the order sent; other actions are skipped,
		// and -1 marks a badge broadcast without a count.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
				badges.add(intent.getIntExtra("badge_count", -1));
			}
		}
		return badges;
	}
}
