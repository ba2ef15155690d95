/*
 * Stand-in for the Google VR NDK's GvrLayout, which no registry here serves. A plain FrameLayout
 * that shows the presentation view and logs every call; it renders nothing in VR.
 */
package com.google.vr.ndk.base;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class GvrLayout extends FrameLayout {
    static final String TAG = "GvrStandIn";

    private final GvrApi gvrApi = new GvrApi();

    public GvrLayout(Context context) {
        super(context);
        Log.d(TAG, "GvrLayout created");
    }

    public void setPresentationView(View presentationView) {
        Log.d(TAG, "setPresentationView " + presentationView);
        addView(presentationView);
    }

    public GvrApi getGvrApi() {
        return gvrApi;
    }

    public void setAsyncReprojectionEnabled(boolean enabled) {
        Log.d(TAG, "setAsyncReprojectionEnabled " + enabled);
        gvrApi.asyncReprojectionEnabled = enabled;
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }

    public void shutdown() {
        Log.d(TAG, "shutdown");
    }
}
