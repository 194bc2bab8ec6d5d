/*
 * Runs the start screen's loading step. It takes the shared school and text handlers and attaches
 * one listener to them and to the inherited OAuth handler. It then queues the school, text and
 * credential requests. Each matched response or no-internet callback bumps a success or a failure
 * counter. checkVoortgangLaden moves on once the two counters add up to three and push
 * registration is known to have succeeded, either from the local broadcast or from a stored
 * preference. setData must run before setListeners and haalGegevensOp, and onDestroyView detaches
 * the listener and clears the counters so late callbacks do nothing.
 */
package com.elrerel.schoolpraatayundo.fragments.schoolKeuze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.HandlerListener;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.dataClasses.School;
import com.elrerel.schoolpraatayundo.handlers.SchoolHandler;
import com.elrerel.schoolpraatayundo.handlers.TekstenHandler;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatFragment;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import java.util.concurrent.atomic.AtomicInteger;

public class Start extends SchoolPraatFragment {
	/**
	 * Counts responses that came back valid; together with mislukt it must reach aantalTeLaden
	 * before the screen moves on. Both counters are nulled in onDestroyView, which turns later
	 * progress checks into no-ops.
	 */
	private AtomicInteger succesvolGeladen;
	private AtomicInteger mislukt;
	/**
	 * Number of results awaited; haalGegevensOp also hands it to CallCollector before queuing the
	 * requests.
	 */
	private final int aantalTeLaden = 3;
	private SchoolHandler schoolHandler;
	private TekstenHandler tekstenHandler;
	/**
	 * Set by the registration broadcast or read later from shared preferences; the shown code
	 * never sets it back to false once it is true.
	 */
	private boolean pushGelukt;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Prevents registering the receiver twice when onResume repeats, and prevents unregistering
	 * one that was never registered.
	 */
	private boolean isReceiverRegistered;
	private RelativeLayout achtergrond;
	private ImageView logo;

	private HandlerListener handlerListener = new HandlerListener() {
		@Override
		public void onActionCompleted(String actionId, String message, boolean valid, Object data) {
			// Only these action ids count toward progress; a valid result adds a success, anything
			// else adds a failure, and each one triggers a progress check.
			if (actionId.equals("1") || actionId.equals("10") ||
					actionId.equals("1b") || actionId.equals("OAUTH_GET_CREDENTIALS")) {
				if (valid) {
					succesvolGeladen.incrementAndGet();
				} else {
					mislukt.incrementAndGet();
				}
				checkVoortgangLaden();
			}
		}

		@Override
		public void noInternetConnection(String actionId) {
			// The credential action is not matched here, so a lost connection on that request adds
			// no failure.
			if (actionId.equals("1") || actionId.equals("10") ||
					actionId.equals("1b")) {
				mislukt.incrementAndGet();
				checkVoortgangLaden();
			}
		}
	};

	private BroadcastReceiver registrationBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SchoolPraatModel.log("BroadcastReceiver onReceive");
			pushGelukt = true;
			checkVoortgangLaden();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setData();
		setListeners();
		// Order matters: setData creates the handlers and counters that setListeners and
		// haalGegevensOp then use without null checks on the handlers.
		haalGegevensOp();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createView(R.layout.fragment_schoolkeuze_start, inflater, container);
	}

	@Override
	public void onDestroyView() {
		/* Handlers */
		if (schoolHandler != null) {
			// The handlers come from Factory and are not owned by this view, so the listener is
			// detached to stop callbacks into a destroyed fragment.
			schoolHandler.removeHandlerListener(handlerListener);
			schoolHandler = null;
		}

		if (tekstenHandler != null) {
			tekstenHandler.removeHandlerListener(handlerListener);
			tekstenHandler = null;
		}

		// oAuthHandler is inherited, so only the listener is removed and the field itself is left
		// in place.
		if (oAuthHandler != null) {
			oAuthHandler.removeHandlerListener(handlerListener);
		}

		/* Other */
		broadcastManager = null;
		handlerListener = null;
		registrationBroadcastReceiver = null;

		/* UI elementen */
		logo  = null;
		achtergrond = null;
		// With the counters null, checkVoortgangLaden and haalGegevensOp skip their work if a
		// callback still arrives.
		succesvolGeladen = null;
		mislukt = null;
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Paired with onResume; onStop runs before onDestroyView, so the receiver is unregistered
		// before its field is cleared.
		unregisterPushNotificationReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerPushNotificationReceiver();
	}

	private void checkPushGelukt() {
		if (!pushGelukt) {
			SharedPreferences prefs = SchoolPraatModel.getSharedPreferences();
			if (prefs != null) {
				// True only when the stored flag exists and is true; a missing key or null
				// preferences leave the flag false.
				pushGelukt = prefs.contains("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL") && prefs.getBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", false);
			}
		}
	}

	private void checkVoortgangLaden() {
		if (succesvolGeladen != null && mislukt != null) {
			SchoolPraatModel.log("succesvolGeladen: " + succesvolGeladen);
			SchoolPraatModel.log("mislukt: " + mislukt);
			SchoolPraatModel.log("aantalTeLaden: " + aantalTeLaden);
			// The branch runs only when the sum is exactly three, for example 2 successes plus 1
			// failure.
			if ((succesvolGeladen.get() + mislukt.get()) == aantalTeLaden) {
				checkPushGelukt();
				SchoolPraatModel.log("pushGelukt: " + pushGelukt);
				// Without push registration nothing happens here; the broadcast receiver calls
				// this method again once registration completes.
				if (pushGelukt) {
					if (succesvolGeladen.get() == aantalTeLaden) {
						gaVerder();
					} else {
						// With failures present, the screen still proceeds if texts are available,
						// for example 2 successes, 1 failure and at least one text object.
						if (tekstenHandler != null && tekstenHandler.getNumberOfObject() > 0) {
							gaVerder();
						}
					}
				}
			}
		}
	}

	private void gaVerder() {
		if (schoolHandler != null && activity != null) {
			// The intent extra forces the chosen-schools menu; without it, the active school or
			// the number of chosen schools decides the next screen.
			boolean toonAltijdSchoolkeuzeMenu = activity.getIntent().getBooleanExtra("schoolkeuze", false);

			if (!toonAltijdSchoolkeuzeMenu) {
				final School actieveSchool = schoolHandler.getActieveSchool();
				if (actieveSchool != null) {
					Bundle bundle = new Bundle();
					// The active school's ID is passed to DataOphalenGekozenSchool under the key
					// gekozenSchool.
					bundle.putInt("gekozenSchool", actieveSchool.getID());
					nextFragmentAndRemoveSelf(bundle, DataOphalenGekozenSchool.class);
				} else {
					// Falls back to the chosen-schools list when any exist, otherwise to the full
					// school choice.
					if (schoolHandler.getGekozenScholenAantallen() > 0) {
						nextFragmentAndRemoveSelf(GekozenSchoolKeuze.class);
					} else {
						nextFragmentAndRemoveSelf(SchoolKeuze.class);
					}
				}
			} else {
				nextFragmentAndRemoveSelf(GekozenSchoolKeuze.class);
			}
		}
	}

	private void setData() {
		if (activity != null) {
			// broadcastManager stays null when there is no activity, which makes the receiver
			// register and unregister calls do nothing.
			broadcastManager = LocalBroadcastManager.getInstance(activity);
		}
		schoolHandler = Factory.getSchoolHandlerInstance();
		tekstenHandler = Factory.getTekstenHandlerInstance();
		succesvolGeladen = new AtomicInteger(0);
		mislukt = new AtomicInteger(0);
	}

	private void haalGegevensOp() {
		if (succesvolGeladen != null && mislukt != null) {
			// The counters are reset before queuing, so a repeated call starts from zero.
			succesvolGeladen.set(0);
			mislukt.set(0);
			CallCollector.setExecuteImmediatlyAfterNumberOfActions(aantalTeLaden);
			schoolHandler.haalScholenOp();
			tekstenHandler.haalTekstenOp();

			if (oAuthHandler != null) {
				oAuthHandler.getClientCredentialsFromTheServer();
			}
		}
	}

	private void registerPushNotificationReceiver() {
		if (!isReceiverRegistered) {
			if (broadcastManager != null) {
				// Listens through the app-local broadcast manager for the registration-complete
				// action.
				broadcastManager.registerReceiver(registrationBroadcastReceiver,
						new IntentFilter("PUSH_NOTIFICATION_REGISTRATION_COMPLETE"));
				isReceiverRegistered = true;
			}
		}
	}

	private void unregisterPushNotificationReceiver() {
		if (isReceiverRegistered) {
			if (broadcastManager != null) {
				broadcastManager.unregisterReceiver(registrationBroadcastReceiver);
				isReceiverRegistered = false;
			}
		}
	}

	private void setListeners() {
		schoolHandler.setHandlerListener(handlerListener);
		tekstenHandler.setHandlerListener(handlerListener);

		if (oAuthHandler != null) {
			oAuthHandler.setHandlerListener(handlerListener);
		}
	}
}
