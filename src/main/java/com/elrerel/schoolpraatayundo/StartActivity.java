/*
 * Entry screen that loads the Start fragment, stores any push message carried by the launching
 * intent, and prepares notifications. On Android 13 and up without notification permission it
 * requests POST_NOTIFICATIONS and creates channels only if the user grants it; otherwise it
 * creates them at once and clears the launcher badge count. Channel setup deletes three older
 * channel ids once, guarded by a preference flag, then registers three channels: default push,
 * chat, and a silent low-importance one.
 */
package com.elrerel.schoolpraatayundo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.elrerel.schoolpraatayundo.fragments.schoolKeuze.Start;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatActivity;
import com.elrerel.schoolpraatayundo.mainClasses.SchoolPraatModel;

import me.leolin.shortcutbadger.ShortcutBadger;

public class StartActivity extends SchoolPraatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		//geef aan wat je contentFrame ID is
		setContentFrameID(R.id.contentFrame);
		//load het startfragment
		loadFragment(Start.class);

		// Push message text and data are copied into the "Schoolpraat" preferences; apply() writes
		// them asynchronously.
		if (getIntent().hasExtra("KEY_PUSH_MESSAGE"))
		{
			SharedPreferences preference = getSharedPreferences("Schoolpraat", MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("KEY_PUSH_MESSAGE", getIntent().getStringExtra("KEY_PUSH_MESSAGE"));
			editor.putString("KEY_PUSH_DATA", getIntent().getStringExtra("KEY_PUSH_DATA"));
			editor.apply();
		}

		//check voor permissions
		if (Build.VERSION.SDK_INT >= 33 && !isPermissionGranted(android.Manifest.permission.POST_NOTIFICATIONS))
			requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 23472);
		else
		{
			// The badge is reset only on this branch; when permission must be requested, the
			// result handler creates channels but leaves the badge as it is.
			createNotificationChannel();
			//reset de badge wanneer de applicatie geopend wordt
			ShortcutBadger.removeCount(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// 23472 matches the request made in onCreate; a denied or cancelled request creates no
			// channels.
			case 23472:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					createNotificationChannel();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void createNotificationChannel()
	{
		// Notification channels exist only from API 26, so older devices skip all of this.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				SharedPreferences sharedPreferences = SchoolPraatModel.getSharedPreferences();
				// The flag defaults to true, so the first run deletes the three old ids and stores
				// false; later runs skip the deletion.
				if (sharedPreferences != null && sharedPreferences.getBoolean("reset_notification_channels", true))
				{
					sharedPreferences.edit().putBoolean("reset_notification_channels", false).apply();

					//verwijder eerst de oude notification channels
					//we sturen de oude NAAM allemaal weg en we maken er een nieuwe VERSIE NAAM van
					notificationManager.deleteNotificationChannel("SCHOOLPRAATAYUNDO");
					notificationManager.deleteNotificationChannel("SCHOOLPRAATAYUNDO_CHAT");
					notificationManager.deleteNotificationChannel("SCHOOLPRAATAYUNDO_NO_SOUND");
				}

				// Creating a channel whose id already exists only updates its name and
				// description, so the sound, vibration and importance below take effect when the
				// id is first created.
				NotificationChannel mChannel = new NotificationChannel("SCHOOLPRAATAYUNDO_fixed",
						"Push meldingen", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription("Hier worden alle push meldingen van Schoolpraat naar toe verstuurd");
				AudioAttributes audioAttributes = Notification.AUDIO_ATTRIBUTES_DEFAULT;
				// The sound is the raw resource named push in this app's package.
				Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/raw/push");
				mChannel.setSound(soundUri, audioAttributes);
				// Timings in milliseconds alternating off and on: no delay, vibrate 250, pause
				// 375, vibrate 250.
				long[] vibratieComplex = {0L, 250L, 375L, 250L};
				mChannel.setVibrationPattern(vibratieComplex);
				//voor badges moet ie aan staan
				mChannel.setShowBadge(true);
				notificationManager.createNotificationChannel(mChannel);

				mChannel = new NotificationChannel("SCHOOLPRAATAYUNDO_CHAT_fixed",
						"Chat push meldingen", NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription("Hier worden alle chat push meldingen van Schoolpraat naar toe verstuurd");
				Uri soundUriChat = Uri.parse("android.resource://" + getPackageName() + "/raw/chat");
				mChannel.setSound(soundUriChat, audioAttributes);
				mChannel.setVibrationPattern(vibratieComplex);
				//voor badges moet ie aan staan
				mChannel.setShowBadge(true);
				notificationManager.createNotificationChannel(mChannel);

				//laagste channel voor count badges
				mChannel = new NotificationChannel("SCHOOLPRAATAYUNDO_NO_SOUND_fixed",
						"Push meldingen geen geluid", NotificationManager.IMPORTANCE_LOW);
				mChannel.setDescription("Hier worden alle push meldingen van Schoolpraat naar toe verstuurd die stil zijn voor badge");
				// A null sound makes this channel silent; together with IMPORTANCE_LOW it only
				// raises the badge without sound.
				mChannel.setSound(null, null);
				mChannel.setVibrationPattern(vibratieComplex);
				//voor badges moet ie aan staan
				mChannel.setShowBadge(true);
				notificationManager.createNotificationChannel(mChannel);
			}
		}
	}
}
