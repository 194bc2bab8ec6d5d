package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.fcm.FrisbeeFcmListenerService;
import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.DataOphalenGekozenSchool;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import schoolserver.SchoolServer;

/** Runs the app against the server replacement, playing the host's part (Firebase, the launcher). */
final class AppRun {
	static SchoolServer server;

	private AppRun() {
	}

	/** Starts the server replacement once and points the app's setting at it. */
	static SchoolServer server() throws Exception {
		// Started once and kept for later tests, as the field is static.
		if (server == null) {
			server = SchoolServer.start();
		}
		// The app's URL setting is pointed at it on every call, not only the first.
		DefaultValues.BASE_URL_CALL_COLLECTOR = server.url();
		return server;
	}

	/** Hands the messaging service a token, as Firebase does after install. */
	static void pushToken(String token) {
		Robolectric.buildService(FrisbeeFcmListenerService.class).create().get().onNewToken(token);
	}

	/** Lets the main looper and the clock run until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		// A real-time limit of 60 s; a condition already true returns at once without idling.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// The main looper is paused under Robolectric: idleFor runs posted work and moves the
			// clock 200 ms a round, so delayed tasks fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try {
				// The short real sleep lets the app's background threads and the server
				// replacement make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app from the launcher with a push token, and waits until the start screen moved on. */
	static ActivityController<StartActivity> start() throws Exception {
		return start(null);
	}

	/** As start(), with the intent that launches it (a tapped notification's), or null for the launcher's. */
	static ActivityController<StartActivity> start(Intent launch) throws Exception {
		server();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch).setup().windowFocusChanged(true);
		pushToken("device-1");
		return start;
	}

	/** Goes from the launcher through the loading screen and its photo notice to the school's home. */
	static ActivityController<SchoolActivity> home() throws Exception {
		return home(null);
	}

	/** As home(), started by the given intent. */
	static ActivityController<SchoolActivity> home(Intent launch) throws Exception {
		ActivityController<StartActivity> start = start(launch);
		DataOphalenGekozenSchool laden = fragment(start.get(), DataOphalenGekozenSchool.class);
		View akkoord = laden.getView().findViewById(R.id.fotoMeldingAkkoord);
		// the notice shows until it has been accepted once
		if (laden.getView().findViewById(R.id.fotoMelding).getVisibility() == View.VISIBLE) {
			waitFor("photo notice", akkoord::isShown);
			akkoord.performClick();
		}
		return next(start.get(), SchoolActivity.class);
	}

	/** Opens the page of a menu through the navigation drawer, as a person taps it, and waits for its fragment. */
	static <T extends Fragment> T openMenu(SchoolActivity school, String menuTitel, Class<T> cls) {
		school.findViewById(R.id.drawerCenterNavigatie).performClick();
		tapRow(school.findViewById(R.id.drawerMenuLinksMenuItemsLijst), menuTitel);
		return scherm(school, cls);
	}

	/** Waits for the fragment of the class on the page the person sees (the pager keeps the pages beside it loaded too). */
	static <T extends Fragment> T scherm(SchoolActivity school, Class<T> cls) {
		ViewPager pager = school.findViewById(R.id.drawerCenterPager);
		Fragment[] found = new Fragment[1];
		waitFor(cls.getSimpleName() + " on the page shown", () -> {
			Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
			found[0] = find(page.getChildFragmentManager().getFragments(), cls);
			// A fragment is returned only with its view, so callers may use getView() at once.
			return found[0] != null && found[0].getView() != null;
		});
		return cls.cast(found[0]);
	}

	/** The fields of the last call the server replacement answered that held the action. */
	static Map<String, String> laatste(String actie) {
		List<Map<String, String>> ontvangen = server.ontvangen(actie);
		// At least one call with the action must have come in; an empty list throws here.
		return ontvangen.get(ontvangen.size() - 1);
	}

	/** Taps the header button that opens a drawer of the school's home and lets it slide open, as drawing frames would. */
	static View openDrawer(SchoolActivity school, int knop, int gravity) {
		DrawerLayout drawers = school.findViewById(R.id.drawer_layout);
		school.findViewById(knop).performClick();
		waitFor("drawer open", () -> {
			// No frames are drawn, so computeScroll moves the drawer's slide along each round.
			drawers.computeScroll();
			return drawers.isDrawerOpen(gravity);
		});
		return school.findViewById(gravity == Gravity.LEFT ? R.id.drawerMenuLinks : R.id.drawerMenuRechts);
	}

	/** The view of the page that the school's pager shows. */
	static View page(SchoolActivity school) {
		ViewPager pager = school.findViewById(R.id.drawerCenterPager);
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	/**
	 * Closes the app as a person does: on the school's home first to its first page through the menu,
	 * then back until the screen finishes (a back first closes a drawer or message).
	 */
	static void close(ActivityController<? extends Activity> app) {
		DrawerLayout drawers = app.get().findViewById(R.id.drawer_layout);
		AdapterView<?> menu = app.get().findViewById(R.id.drawerMenuLinksMenuItemsLijst);
		// Only the school's home has this list; other screens go straight to backing.
		if (menu != null) {
			menu.performItemClick(null, 1, 0);
		}
		for (int i = 0; !app.get().isFinishing(); i++) {
			// At most 50 backs, so a screen that never finishes fails here instead of looping.
			assertTrue("the app closes with back", i < 50);
			app.get().onBackPressed();
			// This wait runs on the clock idleFor moves: about five rounds of 200 ms for the 1000
			// ms a drawer's slide may take.
			long klaar = SystemClock.uptimeMillis() + 1000;
			waitFor("a drawer's slide", () -> {
				if (drawers != null) {
					drawers.computeScroll();
				}
				return SystemClock.uptimeMillis() >= klaar;
			});
		}
		app.pause().stop().destroy();
	}

	/** The fragment of the given class that the activity shows, once it is there. */
	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
		Fragment[] found = new Fragment[1];
		waitFor(cls.getSimpleName(), () -> {
			found[0] = find(activity.getSupportFragmentManager().getFragments(), cls);
			return found[0] != null && found[0].getView() != null;
		});
		return cls.cast(found[0]);
	}

	private static Fragment find(java.util.List<Fragment> fragments, Class<?> cls) {
		for (Fragment f : fragments) {
			if (cls.isInstance(f)) {
				return f;
			}
			Fragment child = find(f.getChildFragmentManager().getFragments(), cls);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The activity that the given one started last, launched as the system would: shown, then its window gets focus. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent[] intent = new Intent[1];
		waitFor(cls.getSimpleName() + " started", () -> {
			intent[0] = shadowOf(from).peekNextStartedActivity();
			if (intent[0] != null && (intent[0].getComponent() == null || !cls.getName().equals(intent[0].getComponent().getClassName()))) {
				// Intents for another screen or without a component, such as a browser's, are
				// taken off so the wanted one comes to the front.
				shadowOf(from).getNextStartedActivity(); // started before it: a browser, another screen
				return false;
			}
			return intent[0] != null;
		});
		// peek leaves the intent queued; it is taken off here so a later next() does not find it
		// again.
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(cls, intent[0]).setup().windowFocusChanged(true);
	}

	/** Taps the row of a list that shows the given text. */
	static void tapRow(AdapterView<?> list, String text) {
		waitFor("row " + text, () -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(text)) {
					// A child's index counts from the first visible row, so its adapter position
					// adds getFirstVisiblePosition.
					list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
					return true;
				}
			}
			// Rows exist only once the list is laid out; measuring at 1080 by 1920 px makes it
			// build rows from its adapter for the next round.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			return false;
		});
	}

	/** The texts that a view shows, one a line. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// An invisible or gone view is skipped with all its children; empty text views add no
		// line.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
