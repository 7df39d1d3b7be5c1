/*
 * Entry point for channel setup, called by MyFirebaseService; it returns on a null context and
 * runs Pf10NotifChannel26.ensure26 only on API 26 and above.
 */
package com.gallara.free;

import android.content.Context;
import android.os.Build;

/**
 * Notification channel bootstrap. On API 26+ channels are created in
 * Pf10NotifChannel26.
 */
public final class Pf10NotifChannels {
    public static void ensure(Context ctx) {
        try {
            if (ctx == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // Any error here is swallowed, so callers never see a failure.
                    Pf10NotifChannel26.ensure26(ctx);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }
}
