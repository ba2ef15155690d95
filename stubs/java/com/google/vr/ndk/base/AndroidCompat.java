/*
 * Stand-in for the Google VR NDK's AndroidCompat, which no registry here serves. Sustained
 * performance goes to the window as on Android; VR mode is only logged, as there is no headset.
 */
package com.google.vr.ndk.base;

import android.app.Activity;
import android.util.Log;

public class AndroidCompat {

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        Log.d(GvrLayout.TAG, "setSustainedPerformanceMode " + enabled);
        // The window may be touched only on its UI thread; the native side calls from its own.
        activity.runOnUiThread(() -> activity.getWindow().setSustainedPerformanceMode(enabled));
    }

    public static void setVrModeEnabled(Activity activity, boolean enabled) {
        Log.d(GvrLayout.TAG, "setVrModeEnabled " + enabled);
    }
}
