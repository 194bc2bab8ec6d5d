/*
 * Robolectric test that StartActivity, set up with notification permission granted, shows the
 * school-choice Start fragment. Idling the main looper lets posted fragment work run before the
 * fragment manager is searched, and the fragment must both exist and have a view that is shown.
 */
package com.elrerel.schoolpraatayundo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void startActivityShowsTheStartScreen() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		Fragment shown = null;
		// Other fragments may be added too; only one of type Start counts.
		for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
			if (fragment instanceof Start) {
				shown = fragment;
			}
		}
		assertNotNull("start fragment loaded", shown);
		assertTrue(shown.getView().isShown());
	}
}
