/*
 * Robolectric tests drive MainActivity and reach its WebView, bridge and call engine through
 * package fields. Microphone input is faked by a ShadowAudioRecord source that feeds 40 ms frames
 * of tone or silence. The scripts the engine posts to the page are collected by draining the main
 * looper one task at a time. The call test joins its worker threads before draining, so every
 * script they posted is already queued.
 */
package com.gallara.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** One 40 ms frame: a loud 440 Hz tone, or silence. */
    private static byte[] frame(boolean speech) {
        // 1280 bytes hold 640 16-bit samples, and at 16000 samples per second that is 640 / 16000
        // = 0.04 s; a silent frame is left all zero.
        byte[] b = new byte[1280];
        for (int i = 0; speech && i < 640; i++)
            DirectCallEngine.putShortLE(b, 2 * i, (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)));
        return b;
    }

    /** Runs what the engine posted to the UI thread and returns each script the page got. */
    private List<String> pageScripts() {
        List<String> js = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Only the last evaluated script can be read, so tasks are run one by one and sampled
        // after each; a task that evaluated nothing can add null or a repeat, which any tolerates.
        while (!looper.isIdle()) {
            looper.runOneTask();
            js.add(shadowOf(activity.webView).getLastEvaluatedJavascript());
        }
        return js;
    }

    private static boolean any(List<String> js, String part) {
        for (String s : js) if (s != null && s.contains(part)) return true;
        return false;
    }

    @Test
    public void startShowsTheWebViewWithTheBridgeAndLoadsThePage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.webView, content.getChildAt(0));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertSame(activity.bridge, shadowOf(activity.webView).getJavascriptInterface("UserAI"));
        assertEquals(activity.getString(R.string.start_url), shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void callWithoutMicPermissionDoesNotStart() {
        // Robolectric grants no permissions by default, so RECORD_AUDIO is missing here and the
        // start is refused without creating a worker.
        assertFalse(activity.bridge.startDirectCall());
        assertNull(activity.bridge.callEngine.worker);
        assertFalse(activity.bridge.callEngine.running);
    }

    @Test
    public void callTurnsSpeechThenSilenceIntoAWavOnThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final int speech = 10, total = speech + 20;
        final AtomicInteger read = new AtomicInteger();
        // Reads 0 to 9 give speech, reads 10 to 29 give silence, and every read after that returns
        // 0 bytes.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
                int i = read.getAndIncrement();
                if (i >= total) return 0;
                System.arraycopy(frame(i < speech), 0, data, off, 1280);
                return 1280;
            }
        });
        assertTrue(activity.bridge.startDirectCall());
        Thread worker = activity.bridge.callEngine.worker;
        // Waits at most 500 × 10 ms = 5 s for the source to be read past its 30 frames, so the
        // whole utterance has reached the engine.
        for (int i = 0; i < 500 && read.get() <= total; i++) Thread.sleep(10);
        // Starting again ends the running call's worker before the new one starts.
        assertTrue(activity.bridge.startDirectCall());
        worker.join(500);
        assertFalse(worker.isAlive());
        worker = activity.bridge.callEngine.worker;
        activity.bridge.stopDirectCall();
        worker.join(2000);
        assertFalse(worker.isAlive());

        List<String> js = pageScripts();
        assertTrue(any(js, "__pf10CallNativeEvent('ready'"));
        assertTrue(any(js, "__pf10CallNativeEvent('speech_start'"));
        assertTrue(any(js, "__pf10CallNativeWav('UklGR")); // base64 of "RIFF"
    }

    @Test
    public void mutedFramesEmitNothing() {
        DirectCallEngine engine = activity.bridge.callEngine;
        // Sets up the detector state directly, so frames are processed on the test thread with no
        // worker or AudioRecord; the same 10 speech and 20 silent frames are fed while muted.
        engine.initVadState();
        activity.bridge.setDirectCallMuted(true);
        for (int i = 0; i < 30; i++) engine.processFrame(frame(i < 10), 1280);
        assertTrue(pageScripts().isEmpty());
    }
}
