/*
 * Stand-in for the Google VR NDK's GvrApi, which no registry here serves. It keeps the
 * reprojection flag that its GvrLayout sets, answers a context handle of its own, and logs
 * recentering; there is no head tracking behind it.
 */
package com.google.vr.ndk.base;

import android.util.Log;

public class GvrApi {
    private static long lastContextHandle = 0;

    private final long nativeGvrContext = ++lastContextHandle;
    boolean asyncReprojectionEnabled = false;

    public long getNativeGvrContext() {
        return nativeGvrContext;
    }

    public boolean getAsyncReprojectionEnabled() {
        return asyncReprojectionEnabled;
    }

    public void recenterTracking() {
        Log.d(GvrLayout.TAG, "recenterTracking");
    }
}
