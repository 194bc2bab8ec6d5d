/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming data message with a text becomes a
 * system notification that opens StartActivity with the message and its extra data. A badge value
 * sets the launcher icon count, and a local broadcast announces that a push arrived. New tokens
 * are stored in the "Schoolpraat" preferences, replacing the legacy "pushID" key, and a change
 * from an earlier token is reported through CallCollector. Both callbacks share that preferences
 * file, which also holds the per-notification id counter and the "pushsound" switch.
 */
package com.elrerel.defaultClasses.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.schoolpraatayundo.R;
import com.elrerel.schoolpraatayundo.StartActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class FrisbeeFcmListenerService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("Schoolpraat", "onMessageReceived: " + remoteMessage);

        // Only the data payload of the message is read here.
        Map data = remoteMessage.getData();

        Log.i("Schoolpraat", "onMessageReceived: " + data);

        // Text comes from "message", falling back to "alertBody" when that is missing or empty. If
        // both are empty no notification is shown, but the badge and broadcast below still run.
        String message = (String) data.get("message");
        if (message == null || message.length() == 0)
            message = (String) data.get("alertBody");
        String badge = (String) data.get("badge");
        if (badge == null || badge.length() == 0)
            badge = (String) data.get("badge");
        // For example "chat.mp3" becomes "chat", and "a.b.wav" becomes "a.b" because the last dot
        // is used.
        String pushSound = (String) data.get("sound");
        // strip the file extension, if there is one
        if (pushSound != null && !pushSound.isEmpty() && pushSound.contains("."))
            pushSound = pushSound.substring(0, pushSound.lastIndexOf("."));

        Log.i("Schoolpraat", "badge: " + badge + " pushSound: " + pushSound);

        Context context = getApplicationContext();

        if (message != null && message.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE);

            // Looks the name up as a raw resource of this package; 0 means no name was sent or no
            // such resource exists.
            int soundIdentifier = 0;
            if (pushSound != null && !pushSound.isEmpty())
                soundIdentifier = getResources().getIdentifier(pushSound, "raw", getPackageName());
            Notification.Builder schoolPraatNotification = null;

            // From Android 8 the sound belongs to the notification channel, so the channel is
            // picked from the resolved sound. The chat sound gets the chat channel, any other
            // found sound the general one, and a missing or unknown sound the silent channel.
            // These channel IDs must exist when notify runs, or Android 8+ does not show the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // kan alleen op Android 8+
                Log.i("Schoolpraat",
                        "soundIdentifier: " + soundIdentifier + " pushSound: 2131296259 chat: 2131296256");
                if (soundIdentifier > 0)
                    if (soundIdentifier == R.raw.chat)
                        schoolPraatNotification = new Notification.Builder(context, "SCHOOLPRAATAYUNDO_CHAT_fixed");
                    else
                        schoolPraatNotification = new Notification.Builder(context, "SCHOOLPRAATAYUNDO_fixed");
                else
                    schoolPraatNotification = new Notification.Builder(context, "SCHOOLPRAATAYUNDO_NO_SOUND_fixed");
            } else
                schoolPraatNotification = new Notification.Builder(context);

            schoolPraatNotification.setContentTitle(context.getString(R.string.app_name));
            schoolPraatNotification.setContentText(message);
            schoolPraatNotification.setSmallIcon(getNotificationIcon());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // kan alleen op Android 5 of hoger
                schoolPraatNotification.setColor(context.getResources().getColor(R.color.pushMeldingKleur));
            }

            // Before Android 8 the sound is set per notification, and only when the "pushsound"
            // preference (default true) is on and a sound name was sent. A name without a matching
            // raw resource sets a null sound; with no name sent, setSound is not called at all.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { // kan alleen tot en met Android 7
                if (preferences != null && preferences.getBoolean("pushsound", true)) {
                    if (pushSound != null && !pushSound.isEmpty()) {
                        if (soundIdentifier > 0) {
                            schoolPraatNotification.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundIdentifier));
                        } else
                            schoolPraatNotification.setSound(null);
                    }
                }
            }

            // Tapping the notification opens StartActivity with the message text and the raw
            // "extraData" string as extras, and TaskStackBuilder builds the back stack for it.
            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("KEY_PUSH_MESSAGE", message);
            intent.putExtra("KEY_PUSH_DATA", (String) data.get("extraData"));
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            int intentFlags = 0;
            // FLAG_IMMUTABLE exists only from API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                intentFlags = PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE;
            else
                intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Each notification gets its own id from a persisted counter, so new pushes stack
            // instead of replacing each other. The id is also the request code, so
            // FLAG_UPDATE_CURRENT does not give older notifications the newest extras. The counter
            // starts at 0.
            int counterForDifferentNotifications = 5;
            if (preferences != null)
                counterForDifferentNotifications = preferences.getInt("notificationId", 0);
            schoolPraatNotification.setContentIntent(stackBuilder.getPendingIntent(counterForDifferentNotifications, intentFlags));
            // Pattern in milliseconds: no delay, vibrate 250, pause 375, vibrate 250.
            schoolPraatNotification.setVibrate(new long[]{0, 250, 375, 250});

            Notification notification = schoolPraatNotification.build();

            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    notification = schoolPraatNotification.build();
                } catch (Resources.NotFoundException nfe) {
                }
                // Auto-cancel removes the notification once it is tapped; this assignment replaces
                // any flags the builder had set.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                SharedPreferences.Editor editor;

                // Example: with a stored counter of 3, this posts id 3 (also used as request code
                // 3) and saves 4 for the next push. The counter only advances when the
                // notification manager exists.
                notificationManager.notify(counterForDifferentNotifications, notification);

                if (preferences != null) {
                    editor = preferences.edit();
                    editor.putInt("notificationId", counterForDifferentNotifications + 1);
                    editor.apply();
                }
            }
        }

        int badgeCount = -1;
        if (badge != null && badge.length() > 0) {
            // The badge must be a decimal integer; a non-numeric value makes parseInt throw
            // NumberFormatException, which ends this method before the broadcast is sent.
            badgeCount = Integer.parseInt(badge);
            ShortcutBadger.applyCount(context, badgeCount);
        }

        // Sent for every received message, whether or not a notification was shown, to receivers
        // registered with LocalBroadcastManager in this process.
        final Intent intent = new Intent("PUSH_NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called when a new token for the default Firebase project is generated.
     *
     * @param pushId The token used for sending messages to this application instance.
     */
    @Override
    public void onNewToken(String pushId) {
        SharedPreferences preferences = getSharedPreferences("Schoolpraat", Context.MODE_PRIVATE);
        if (preferences != null) {
            // The previous token is read before the new one is written, so it can still be
            // reported below.
            String oldDeviceId = preferences.getString("PUSH_NOTIFICATION_REGISTRATION_ID", "");
            // valt terug op de oude "pushID" als er nog geen registratie-ID is opgeslagen
            if (oldDeviceId != null) {
                if (oldDeviceId.isEmpty() && preferences.contains("pushID"))
                    oldDeviceId = preferences.getString("pushID", "");

                // Stores the new token as current and marks registration as successful. The legacy
                // key is deleted, so the fallback above applies at most once.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PUSH_NOTIFICATION_REGISTRATION_SUCCESSFUL", true);
                editor.putString("PUSH_NOTIFICATION_REGISTRATION_ID", pushId);
                if (preferences.contains("pushID"))
                    editor.remove("pushID");
                editor.apply();

                // A change is reported only when some old token was found; when none was stored,
                // nothing is sent.
                if (oldDeviceId != null && !oldDeviceId.isEmpty()) {
                    //logt de nieuwe deviceID
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("os", "android");
                    data.put("deviceidnew", pushId);
                    data.put("deviceidold", oldDeviceId);
                    CallCollector.addAction("50c", data);
                }
            }
        }

        // Sent even when the preferences could not be opened.
        final Intent intent = new Intent("PUSH_NOTIFICATION_REGISTRATION_COMPLETE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * From Android 5 the icon_push drawable is used as the small icon; older versions get the icon
     * drawable.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_push : R.drawable.icon;
    }
}
