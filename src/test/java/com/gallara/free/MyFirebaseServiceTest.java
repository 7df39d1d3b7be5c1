/*
 * Robolectric tests cover MyFirebaseService and the notification sound helper Pf10NotifChannel26.
 * Each test starts from a created service, so the channels made on creation already exist, and
 * reads posted notifications, channels and tap intents back through the NotificationManager
 * shadow. Incoming pushes are built as FCM message bundles by message. The sound tests steer which
 * data sources ShadowMediaPlayer can play and read the helper's private static player by
 * reflection.
 */
package com.gallara.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseServiceTest {
    private final MyFirebaseService service =
            Robolectric.buildService(MyFirebaseService.class).create().get();
    private final NotificationManager manager =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /** A message as FCM hands it over: notification keys under gcm.n., data keys plain. */
    private static RemoteMessage message(String title, String body, String... data) {
        Bundle b = new Bundle();
        // The gcm.n.e flag marks a notification part; with neither title nor body it is left out,
        // so the message carries data only.
        if (title != null || body != null) b.putString("gcm.n.e", "1");
        if (title != null) b.putString("gcm.n.title", title);
        if (body != null) b.putString("gcm.n.body", body);
        // data must hold key, value pairs: index i is a key and i + 1 is its value.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    private Notification onlyPosted() {
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void createMakesTheTenSilentChannels() {
        String[] ids = {"gallara_push", "gallara_push_v2", "gallara_push_v3", "gallara_tournament",
                "fcm_fallback_notification_channel", "pf10sound_v1", "pf10sound_v2", "pf10sound_v3",
                "pf10sound_v4", "pf10sound_v5"};
        // Comparing the count as well shows that no channel beyond these ten exists.
        assertEquals(ids.length, manager.getNotificationChannels().size());
        for (String id : ids) {
            NotificationChannel ch = manager.getNotificationChannel(id);
            assertNotNull(id, ch);
            assertNull(id, ch.getSound());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
        }
    }

    @Test
    public void newTokenIsStored() {
        service.onNewToken("token-1");
        assertEquals("token-1",
                service.getSharedPreferences("pf10", Context.MODE_PRIVATE).getString("fcm", null));
    }

    @Test
    public void messageIsPostedWithDataOverridesAndLink() {
        // Both a notification body and a data body are sent; the posted text shows that the data
        // value wins, while the title comes from the notification part.
        service.onMessageReceived(message("N title", "N body", "body", "D body", "link", "https://example.org/t"));
        Notification n = onlyPosted();
        assertEquals("pf10sound_v2", n.getChannelId());
        assertEquals("N title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("D body", n.extras.getString(Notification.EXTRA_TEXT));
        // The saved Intent is the one the tap PendingIntent wraps, so an https link is opened as a
        // VIEW intent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/t", tap.getDataString());

        // The same title|body within 90 s posts nothing more.
        manager.cancelAll();
        service.onMessageReceived(message("N title", "N body", "body", "D body"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void emptyMessageOrOtherLinkOpensMainActivityWithDefaults() throws Exception {
        // With no notification part and a link of another scheme, the title and text fall back to
        // fixed defaults and the tap opens MainActivity.
        service.onMessageReceived(message(null, null, "link", "intent://x"));
        Notification n = onlyPosted();
        assertEquals("PLAY F10", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New notification", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Tapping one notification leaves another one without a link still able to open the app.
        manager.cancelAll();
        service.onMessageReceived(message("Other", "Body"));
        // PendingIntent.send throws CanceledException for a cancelled intent, so both sends
        // succeeding shows that the second post did not cancel the first one's intent.
        n.contentIntent.send();
        onlyPosted().contentIntent.send();
    }

    private static MediaPlayer player() throws Exception {
        // sPlayer is private and static, so it is read by reflection to check the shadow state of
        // the player the helper started.
        Field f = Pf10NotifChannel26.class.getDeclaredField("sPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(null);
    }

    private File cached() {
        return new File(service.getCacheDir(), "pf10notif.wav");
    }

    @Test
    public void soundPlaysTheRawToneDirectly() throws Exception {
        // Every data source gets media info, so the first one tried plays, and neither the cache
        // file nor the beep is needed.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo());
        Pf10NotifChannel26.playIfSilent(service);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        assertFalse(cached().exists());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void soundFallsBackToTheCachedWavThenTheBeep() throws Exception {
        DataSource cache = DataSource.toDataSource(cached().getAbsolutePath());
        // Only the cached file path can play and other sources fail in the shadow player, so the
        // helper writes the WAV and plays it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(cache) ? new MediaInfo() : null);
        Pf10NotifChannel26.playIfSilent(service);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
        // 44 bytes of WAV header followed by 6400 bytes of sample data.
        assertEquals(44 + 6400, cached().length());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        // With no playable source left, the helper ends with a ToneGenerator beep, which is the
        // first tone recorded.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
        Pf10NotifChannel26.playIfSilent(service);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
