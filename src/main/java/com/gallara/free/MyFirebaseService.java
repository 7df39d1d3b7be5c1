/*
 * Receives Firebase Cloud Messaging messages, shows each one as a system notification, and then
 * plays a sound through Pf10NotifChannel26.playIfSilent instead of through a channel.
 * onMessageReceived reads title and body from the notification part, lets data keys override them,
 * reads the link from data, and hands all three to showNotification. showNotification first drops
 * any title|body pair seen within 90 seconds, using a static map shared by all calls. It then
 * recreates silent channels on API 26+ and posts the notification on channel pf10sound_v2.
 * onNewToken stores the token in the "pf10" preferences under "fcm".
 */
package com.gallara.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/*
 * GALLARA FCM
 * - zeigt Notification + Ton für notification-only UND data-only Payloads
 * - doppelte Popups (gleicher Titel|Text innerhalb kurzer Zeit) werden geblockt
 * - der Ton kommt aus Pf10NotifChannel26.playIfSilent(), nicht vom Channel
 */
public class MyFirebaseService extends FirebaseMessagingService {

    private static final String CH = "pf10sound_v3";
    
    // ===== Anti-Dup (schützt vor seltenen Doppel-Popups) =====
    private static final HashMap<String, Long> SEEN_NOTIF = new HashMap<>();
    /**
     * A repeat is blocked only inside this window: a pair seen at t=0 is dropped at t=60s but
     * shown again at t=95s.
     */
    private static final long SEEN_WINDOW_MS = 90_000L; // 90s Fenster gegen Dupes

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try {
            // apply() writes in the background, and any exception is ignored, so the caller gets
            // no sign of a failed save.
            getSharedPreferences("pf10", MODE_PRIVATE)
                    .edit().putString("fcm", token).apply();
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Any exception while reading the message ends handling with no notification and no sound.
        try {
            // These defaults stay only when neither the notification part nor the data map
            // supplies a value.
            String title = "PLAY F10";
            String body  = "New notification";
            String link  = null;

            // 1) classic notification payload
            if (message.getNotification() != null) {
                if (message.getNotification().getTitle() != null) title = message.getNotification().getTitle();
                if (message.getNotification().getBody() != null)  body  = message.getNotification().getBody();
            }

            // 2) DATA only payload override
            if (message.getData().size() > 0) {
                // Data keys are read second, so they take priority over the notification part's
                // title and body.
                if (message.getData().containsKey("title")) title = message.getData().get("title");
                if (message.getData().containsKey("body"))  body  = message.getData().get("body");
            }
            // The link comes only from the data map, never from the notification part.
            if (message.getData().containsKey("link")) {
                link = message.getData().get("link");
            }

            showNotification(title, body, link);

        } catch (Exception ignored) {}
    }

    private void showNotification(String title, String body, String link) {
        // Channels sicherheitshalber vorbereiten
        Pf10NotifChannels.ensure(this);

        // ===== Anti-Dup Check (title|body) =====
        try {
            // Null becomes an empty string before joining, so title "A" with body "B" gives key
            // "A|B", and a null title with body "B" gives "|B".
            String key = (title==null?"":title) + "|" + (body==null?"":body);
            long now = System.currentTimeMillis();
            Long lastSeen = SEEN_NOTIF.get(key);

            // Only a key seen less than SEEN_WINDOW_MS ago suppresses the message, and it then
            // skips both the notification and the sound.
            if (lastSeen != null && (now - lastSeen) < SEEN_WINDOW_MS) {
                // Exakte Doublette innerhalb kurzer Zeit -> nicht erneut anzeigen/pingen
                return;
            }

            // The timestamp is refreshed only when a message is shown, so suppressed repeats do
            // not extend the window.
            SEEN_NOTIF.put(key, now);

            // Aufräumen: wenn zu viele Keys
            if (SEEN_NOTIF.size() > 60) {
                // Once more than 60 keys are stored, the whole map is emptied, including the key
                // just added, so its next repeat is shown again.
                SEEN_NOTIF.clear();
            }
        } catch (Exception ignored) {}
        // ===== /Anti-Dup Check =====

        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Without a manager nothing is posted and no sound plays.
            if (manager == null) return;

            // On API 26+ channels pf10sound_v1 to v4 are deleted, then v5, v1, v4 and v2 are
            // created with high importance and no sound; v3 is not recreated here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.deleteNotificationChannel("pf10sound_v1");
                manager.deleteNotificationChannel("pf10sound_v2");
                manager.deleteNotificationChannel("pf10sound_v3");
                manager.deleteNotificationChannel("pf10sound_v4");
                NotificationChannel chV5 = new NotificationChannel("pf10sound_v5",
                        "PLAY F10 Updates", NotificationManager.IMPORTANCE_HIGH);
                chV5.setSound(null, null); // WICHTIG: eigener MP3-Player im Paket — keinen zweiten Channel-Sound
                manager.createNotificationChannel(chV5);

                NotificationChannel chV1 = new NotificationChannel("pf10sound_v1", "GALLARA Notifications", NotificationManager.IMPORTANCE_HIGH);
                chV1.setSound(null, null);
                manager.createNotificationChannel(chV1);

                NotificationChannel chV4 = new NotificationChannel("pf10sound_v4", "GALLARA Alerts", NotificationManager.IMPORTANCE_HIGH);
                chV4.setSound(null, null);
                manager.createNotificationChannel(chV4);

                NotificationChannel chV2 = new NotificationChannel("pf10sound_v2", "GALLARA", NotificationManager.IMPORTANCE_HIGH);
                chV2.setSound(null, null);
                manager.createNotificationChannel(chV2);
            }

            Intent intent;
            // Only http or https links open a view intent; a missing link or any other scheme
            // opens MainActivity.
            if (link != null && (link.startsWith("http://") || link.startsWith("https://"))) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            } else {
                intent = new Intent(this, MainActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pi = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Posts on pf10sound_v2, which was just recreated without a sound, so the only
                // audible tone is the one from playIfSilent.
                builder = new Notification.Builder(this, "pf10sound_v2");
            } else {
                builder = new Notification.Builder(this);
            }

            builder.setContentTitle(title)
                   .setContentText(body)
                   .setSmallIcon(R.drawable.ic_launcher)
                   .setContentIntent(pi)
                   .setAutoCancel(true);
                   // KEIN setSound hier — playIfSilent() übernimmt den Ton

            int id = ((title==null?"":title) + "|" + (body==null?"":body)).hashCode();
            // The id is the hash of the same title|body key, so an identical pair replaces its
            // earlier notification instead of stacking.
            manager.notify(id, builder.build());

            // Ton selbst abspielen (MP3, sonst Beep)
            Pf10NotifChannel26.playIfSilent(this);
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are prepared when the service starts, before any message arrives.
        Pf10NotifChannels.ensure(this);
    }
}
