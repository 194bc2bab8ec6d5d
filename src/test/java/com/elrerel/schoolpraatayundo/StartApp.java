package com.elrerel.schoolpraatayundo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.Gravity;
import android.view.View;

import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.DataOphalenGekozenSchool;
import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start command: starts the server replacement, launches StartActivity as the launcher
 * does and prints what each screen shows, from the start screen to the school's home with its menu.
 * Not a test (surefire's default patterns leave it out); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class StartApp {

	@Test
	public void run() throws Exception {
		// AppRun.server() provides the server replacement the app talks to. Its address is printed
		// first.
		System.out.println("Server replacement: " + AppRun.server().url());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		toon("Start screen, waiting for the push token", AppRun.fragment(start.get(), Start.class).getView());

		// The start screen goes on to load the school only once a push token arrives.
		AppRun.pushToken("device-1");
		DataOphalenGekozenSchool laden = AppRun.fragment(start.get(), DataOphalenGekozenSchool.class);
		View akkoord = laden.getView().findViewById(R.id.fotoMeldingAkkoord);
		// The photo notice appears only after loading, so the test waits before tapping it.
		AppRun.waitFor("the photo notice", akkoord::isShown);
		toon("Loading the school, with its photo notice", laden.getView());

		akkoord.performClick();
		SchoolActivity school = AppRun.next(start.get(), SchoolActivity.class).get();
		// The home page fills its texts later, so the test waits until there is text to print.
		AppRun.waitFor("the first page", () -> !AppRun.texts(AppRun.page(school)).isEmpty());
		toon("The school's home, its first page", AppRun.page(school));
		toon("The school's menu (navigation drawer)", AppRun.openDrawer(school, R.id.drawerCenterNavigatie, Gravity.LEFT));
	}

	private static void toon(String scherm, View view) {
		String teksten = AppRun.texts(view);
		// A screen without any text prints "(no text)" under its heading.
		System.out.println("\n== " + scherm + " ==\n" + (teksten.isEmpty() ? "(no text)\n" : teksten));
	}
}
