/*
 * Sets up notification channels on API 26+ and plays the notification sound in code. ensure26
 * deletes and recreates a fixed list of channel ids, each with high importance and its channel
 * sound turned off. As a result, the tone from playIfSilent is the only one heard. playIfSilent
 * releases any player held in the static sPlayer. It then plays the pf10notif raw resource
 * directly; if that fails, it plays a copy from the cache dir, and failing that, a short
 * ToneGenerator beep.
 */
package com.gallara.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class Pf10NotifChannel26 {

    /**
     * Holds the most recently started player so the next playIfSilent call can release it first.
     */
    private static MediaPlayer sPlayer = null;
    private static ToneGenerator sToneGenerator = null;

    /** Safe beeper (ToneGenerator) */
    public static void beep(Context ctx) {
        try {
            if (sToneGenerator != null) sToneGenerator.release();
            // Uses the notification stream at volume 100 (the maximum) for a 300 ms proportional
            // beep.
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            sToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
        } catch (Throwable ignored) {}
    }

    /** Alte Channels löschen und stumme Channels neu anlegen (API 26+) */
    public static void ensure26(Context ctx) {
        try {
            NotificationManager manager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            if (manager == null) return;

            // getIdentifier returns 0 for a missing resource; any positive result is then replaced
            // by the compile-time R.raw.pf10notif id.
            int soundRes = ctx.getResources().getIdentifier("pf10notif", "raw", ctx.getPackageName());
            if (soundRes > 0) soundRes = R.raw.pf10notif;

            // delete ALL old channels
            manager.deleteNotificationChannel("gallara_push");
            manager.deleteNotificationChannel("gallara_push_v2");
            manager.deleteNotificationChannel("gallara_push_v3");
            manager.deleteNotificationChannel("gallara_tournament");

            Uri soundUri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + soundRes);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // The list covers the four ids deleted above, the Firebase fallback channel id, and
            // the pf10sound_v1 to v5 ids that MyFirebaseService uses.
            createSilentChannel(manager, "gallara_push", "GALLARA Notifications", soundUri, attrs);
            createSilentChannel(manager, "gallara_push_v2", "GALLARA Alerts", soundUri, attrs);
            createSilentChannel(manager, "gallara_push_v3", "GALLARA Updates", soundUri, attrs);
            createSilentChannel(manager, "gallara_tournament", "GALLARA Tournament", soundUri, attrs);
            createSilentChannel(manager, "fcm_fallback_notification_channel", "GALLARA Messages", soundUri, attrs);
            createSilentChannel(manager, "pf10sound_v1", "GALLARA Notifications", soundUri, attrs);
            createSilentChannel(manager, "pf10sound_v2", "GALLARA Alerts", soundUri, attrs);
            createSilentChannel(manager, "pf10sound_v3", "GALLARA Updates", soundUri, attrs);
            createSilentChannel(manager, "pf10sound_v4", "GALLARA Tournament", soundUri, attrs);
            createSilentChannel(manager, "pf10sound_v5", "PLAY F10 Sound", soundUri, attrs);

        } catch (Throwable ignored) {}
    }

    private static void createSilentChannel(NotificationManager m, String id, String name, Uri sound, AudioAttributes attrs) {
        try {
            // Deleting first forces these settings on every call, because
            // createNotificationChannel leaves the sound and importance of an existing channel
            // unchanged.
            m.deleteNotificationChannel(id);
            NotificationChannel ch = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // WICHTIG: Channel-Sound aus — der Ton kommt aus playIfSilent()
            ch.enableVibration(true);
            ch.setShowBadge(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.setBypassDnd(false);
            m.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    // Fallback: Raw-Resource in den Cache kopieren und von dort abspielen
    private static void playFromCache(Context ctx, int rawId) {
        try {
            InputStream in = ctx.getResources().openRawResource(rawId);
            // A fixed file name in the cache dir is overwritten on every fallback play.
            File out = new File(ctx.getCacheDir(), "pf10notif.wav");
            FileOutputStream fos = new FileOutputStream(out);

            // Copies in 8 KB blocks until read returns 0 or -1 at end of stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.flush();
            fos.close();
            in.close();

            MediaPlayer mp = new MediaPlayer();
            // The player is stored before setup, so the next playIfSilent call releases it even if
            // prepare or start fails here.
            sPlayer = mp;

            // USAGE_ALARM makes playback follow alarm audio handling rather than the notification
            // stream's.
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            mp.setAudioAttributes(attrs);

            mp.setDataSource(out.getAbsolutePath());
            mp.prepare();
            mp.setVolume(1.0f, 1.0f);
            mp.start();

        } catch (Throwable th) {
            // Any failure in copying, preparing or starting falls back to the beep.
            beep(ctx);
        }
    }

    /**
     * Entry point – spielt die MP3 direkt, sonst über die Cache-Kopie, sonst Beep.
     */
    public static void playIfSilent(Context ctx) {
        try {
            if (sPlayer != null) {
                // The previous player is reset and released before a new one starts, so
                // back-to-back messages do not keep several players alive.
                sPlayer.reset();
                sPlayer.release();
            }
            sPlayer = null;

            int rawId = ctx.getResources().getIdentifier("pf10notif", "raw", ctx.getPackageName());
            // If the resource is missing, rawId stays 0; create then returns null and
            // playFromCache fails to open resource 0, which ends in the beep.
            if (rawId > 0) rawId = R.raw.pf10notif;

            // MediaPlayer.create returns an already prepared player, or null if it cannot load the
            // resource.
            MediaPlayer mp = MediaPlayer.create(ctx, rawId);
            if (mp != null) {
                // Direkt abspielen (ohne Copy)
                sPlayer = mp;
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                mp.setAudioAttributes(attrs);

                mp.setVolume(1.0f, 1.0f);
                mp.start();
                return;
            }

            // Fallback auf Cache-Player, falls MediaPlayer.create scheitert
            playFromCache(ctx, rawId);

        } catch (Throwable th) {
            beep(ctx);
        }
    }
}
