/*
 * Hosts a Google VR session: a GvrLayout presents a GLES 2 GLSurfaceView, and the view's renderer
 * passes surface creation and each frame to native code in the iVRy library. Native code calls
 * back into the @Keep methods to create, attach, update and destroy layout and video surfaces
 * through SurfaceHelper. The same callbacks switch reprojection, sustained performance and render
 * mode, show a waiting view, and leave VR. Lifecycle callbacks forward pause and resume to
 * GvrLayout, and to native code on the GL thread. A linear-acceleration listener high-pass filters
 * Z acceleration and recenters head tracking when jolts come close together.
 */
package com.obsavo.iVRy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.google.vr.ndk.base.AndroidCompat;
import com.google.vr.ndk.base.GvrLayout;
import com.obsavo.helper.SurfaceHelper;
import com.obsavo.ivry.R;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class IvryVrActivity extends Activity {

    private GvrLayout gvrLayout;
    private GLSurfaceView glSurfaceView;
    private SurfaceHelper surfaceHelper;
    private SensorManager sensorManager;
    /**
     * Stays null when the device has no linear-acceleration sensor; onDestroy unregisters it only
     * if set.
     */
    MotionRecenterListener sensorListener;
    /**
     * Set on the GL thread once native code has the surface, and cleared by leaveVrMode;
     * onDrawFrame calls native drawing only while it is true.
     */
    private boolean surfaceReady = false;
    /**
     * Static, so it is shared by every instance: true from onCreate until onDestroy of the latest
     * instance.
     */
    private static boolean running = false;

    static {
        System.loadLibrary("gvr");
        System.loadLibrary("iVRy");
    }

    private native void gvrOnPause();
    private native void gvrOnResume();
    private native void gvrOnBackPressed();
    private native void gvrShutdown();
    private native void gvrSurfaceCreated(long gvrApi);
    private native void gvrSurfaceDraw();

    private native boolean isConnected();

    /**
     * Posted to the GL thread by onPause and onResume, so native pause and resume run on the
     * thread that owns the EGL context.
     */
    private final Runnable pauseTask =
            new Runnable() {
                @Override
                public void run() {
                    gvrOnPause();
                }
            };

    private final Runnable resumeTask =
            new Runnable() {
                @Override
                public void run() {
                    gvrOnResume();
                }
            };


    private boolean readBooleanPreference(String preferenceKey)
    {
        // A missing key reads as false, and so does a null preferences object.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs != null)
            return prefs.getBoolean(preferenceKey, false);
        else
            return false;
    }

    public static boolean isRunning()
    {
        return running;
    }

    private void recenterWhenConnected()
    {
        if(isConnected()) {
            // Single 100 ms countdown (interval equal to the total), so centerAttitude runs once,
            // about 100 ms after the jolt.
            new CountDownTimer(100, 100) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    centerAttitude();
                }
            }.start();
        }
    }

    private void clearLayoutSurface()
    {
        // The view removal must happen on the UI thread; the caller blocks on the task's monitor
        // for at most 500 ms and then returns, whether or not removal finished.
        surfaceHelper.deactivateLayoutSurface();
        class RemoveSurfaceTask implements Runnable
        {
            public void run()
            {
                LinearLayoutSurface surface = surfaceHelper.getLayoutSurface();
                if(surface != null) {
                    gvrLayout.removeView(surface);
                    surfaceHelper.setLayoutSurface(null);
                }
                // Wakes the thread waiting in clearLayoutSurface; that thread holds this monitor
                // while posting, so the notify cannot run before its wait begins when the task
                // runs on the UI thread.
                synchronized (this) {
                    notify();
                }
            }
        }

        RemoveSurfaceTask removeTask = new RemoveSurfaceTask();
        synchronized (removeTask) {
            runOnUiThread(removeTask);
            try {
                removeTask.wait(500);
            } catch (InterruptedException ignored) {}
        }
    }

    private void hideSystemUi()
    {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                       View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                     | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                     | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_FULLSCREEN
                     | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void registerMotionSensor()
    {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if(sensor != null) {
            sensorListener = new MotionRecenterListener(this);
            // Requests one sample every 10000 microseconds (10 ms), matching the dt that configure
            // assumes.
            sensorManager.registerListener(sensorListener, sensor, 10000);
            // Worked values: cutoff 15 Hz gives timeConstant = 1/(15·2π) ≈ 0.01061 s and alpha ≈
            // 0.01061/0.02061 ≈ 0.515; threshold is 0.5 g; minimum spacing is 0.01 s = 10,000,000
            // ns.
            sensorListener.configure(15, 0.5, 0.01f);
        }
    }

    private class MotionRecenterListener implements SensorEventListener {

        /**
         * Filter state and trigger timing; timestamps are the sensor event's nanoseconds.
         */
        double lastValue;
        double filtered;
        double previousValue;
        double previousFiltered;
        double alpha;
        double threshold;
        long minInterval;
        /**
         * Time of the last accepted threshold crossing, used to reject crossings closer than
         * minInterval.
         */
        long lastSampleTime;
        /**
         * Start of the current one-second window; a crossing inside it requests a recenter.
         */
        long lastTriggerTime;
        IvryVrActivity activity;

        public MotionRecenterListener(IvryVrActivity activity)
        {
            this.activity = activity;
        }

        public void configure(double freq, double threshold, double minIntervalSecond)
        {
            double dt = 0.01;
            double timeConstant = 1.0 / (freq * (2.0 * Math.PI));
            this.alpha = timeConstant / (dt + timeConstant);
            this.threshold = threshold;
            this.minInterval = (long)(minIntervalSecond * 1e9);
        }

        public void filterSample(double value, long timestamp)
        {
            previousValue = lastValue;
            lastValue = value;
            previousFiltered = filtered;
            // First-order high-pass: it keeps changes in acceleration and lets a steady value
            // decay toward zero, with about 51.5% of the previous output kept each step.
            filtered = alpha * filtered + alpha * (lastValue - previousValue);
            if(Math.abs(filtered) > threshold &&
                    Math.abs(lastSampleTime - timestamp) > minInterval)
            {
                // A crossing recenters only if it falls within one second of the window start, so
                // a lone jolt only opens a window and a second jolt within 1 s recenters. Example:
                // crossings at t=5.0 s and 5.4 s; the first sets lastTriggerTime, the second is
                // 0.4 s later and recenters.
                if(Math.abs(lastTriggerTime - timestamp) < 1000000000) {
                    activity.recenterWhenConnected();
                }
                lastSampleTime = timestamp;
                // The window is not moved by crossings inside it, so every crossing within one
                // second of the first one recenters.
                if(Math.abs(timestamp - lastTriggerTime) > 1000000000) {
                    lastTriggerTime = lastSampleTime;
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onSensorChanged(SensorEvent event) {
            if(event.sensor.getType() != Sensor.TYPE_LINEAR_ACCELERATION) {
                return;
            }
            // Only look at Z acceleration
            filterSample(event.values[2] / SensorManager.GRAVITY_EARTH, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }


    @Keep
    public void attachLayoutSurfaceToContext(int textureHandle)
    {
        // The @Keep methods below are called by native code, and most delegate directly to
        // SurfaceHelper.
        surfaceHelper.attachLayoutSurfaceToContext(textureHandle);
    }

    @Keep
    public void attachVideoSurfaceToContext(int textureHandle)
    {
        surfaceHelper.attachVideoSurfaceToContext(textureHandle);
    }

    @Keep
    public void centerAttitude() {
        gvrLayout.getGvrApi().recenterTracking();
    }

    @Keep
    public Surface createLayoutSurface(int textureHandle)
    {
        return surfaceHelper.createLayoutSurface(textureHandle);
    }

    @Keep
    public Surface createVideoSurface(int textureHandle)
    {
        return surfaceHelper.createVideoSurface(textureHandle);
    }

    @Keep
    public void destroyLayoutSurface()
    {
        surfaceHelper.destroyLayoutSurface();
    }

    @Keep
    public void destroyVideoSurface()
    {
        surfaceHelper.destroyVideoSurface();
    }

    @Keep
    public void detachLayoutSurfaceFromContext()
    {
        surfaceHelper.detachLayoutSurfaceFromContext();
    }

    @Keep
    public void detachVideoSurfaceFromContext()
    {
        surfaceHelper.detachVideoSurfaceFromContext();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both volume keys are consumed here, so they change no volume and reach no other handler.
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Keep
    public void enableReprojection(boolean enable)
    {
        // Any RuntimeException from the layout is swallowed, so the native caller sees no error.
        try {
            gvrLayout.setAsyncReprojectionEnabled(enable);
        } catch (RuntimeException ignored) {}
    }

    @Keep
    public void enableSustainedPerformance(boolean enable)
    {
        AndroidCompat.setSustainedPerformanceMode(this, enable);
    }

    @Keep
    public long getGvrApi()
    {
        if(gvrLayout != null) {
            // Native pointer to the GVR context, passed as a long; 0 means no layout exists.
            return gvrLayout.getGvrApi().getNativeGvrContext();
        }
        return 0;
    }

    @Keep
    public boolean isReprojectionEnabled()
    {
        boolean result = false;
        try {
            // Reports false whenever the query throws.
            result = gvrLayout.getGvrApi().getAsyncReprojectionEnabled();
        } catch (RuntimeException ignored) {}
        return result;
    }

    @Keep
    public void leaveVrMode()
    {
        // Cleared first so that any frame drawn after this point skips the native draw call.
        surfaceReady = false;
        setGlSurfaceContinuousUpdateMode(false);
        clearLayoutSurface();

        class ExitVrTask implements Runnable
        {
            @Override
            public void run() {
                onBackPressed();
                Intent toNativeActivity = new Intent(getApplicationContext(), IvryNativeActivity.class);
                // CLEAR_TOP finishes activities above an existing IvryNativeActivity in the task
                // instead of stacking a new one.
                toNativeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toNativeActivity);
            }
        }
        runOnUiThread(new ExitVrTask());
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity by default; the GVR layout and native code are then told of
        // the back press too.
        super.onBackPressed();
        gvrLayout.onBackPressed();
        gvrOnBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        running = true;

        hideSystemUi();
        getWindow().
                getDecorView().
                setOnSystemUiVisibilityChangeListener(
                (visibility) -> {
                    // The system clears the fullscreen flag when bars reappear, for example after
                    // a user swipe, and the bars are hidden again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUi();
                    }
                });

        gvrLayout = new GvrLayout(this);

        if(gvrLayout != null) {
            glSurfaceView = new GLSurfaceView(this);
            glSurfaceView.setEGLContextClientVersion(2);
            // 8-bit RGB with no alpha, depth or stencil buffer.
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            // Keeps the EGL context across pauses, so GL objects created by native code can
            // survive onPause.
            glSurfaceView.setPreserveEGLContextOnPause(true);

            glSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // Switches to on-demand drawing, after which frames come only from
                    // requestRender via updateGlSurface.
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                    gvrSurfaceCreated(gvrLayout.getGvrApi().getNativeGvrContext());
                    surfaceReady = true;
                }

                public void onDrawFrame(GL10 gl) {
                    if (surfaceReady) {
                        gvrSurfaceDraw();
                    }
                }

                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }
            });

            glSurfaceView.setOnTouchListener(
                    (view, motionEvent) -> motionEvent.getAction() == MotionEvent.ACTION_DOWN);
            gvrLayout.setPresentationView(glSurfaceView);

            setContentView(gvrLayout);

            // Reprojection is on by default and turned off only when the preference is set to
            // true.
            boolean enable = !readBooleanPreference("disableReprojection");
            enableReprojection(enable);
            AndroidCompat.setVrModeEnabled(this, true);
        }

        surfaceHelper = new SurfaceHelper();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        registerMotionSensor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        // Undoes the VR and performance modes before shutting down GVR and then native code.
        AndroidCompat.setSustainedPerformanceMode(this, false);
        AndroidCompat.setVrModeEnabled(this, false);
        if(sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        gvrLayout.shutdown();
        gvrShutdown();
    }

    @Override
    protected void onPause() {
        // The native pause is queued on the GL thread before glSurfaceView.onPause pauses that
        // thread; onResume reverses the order, so the GL thread runs again before native resume is
        // queued.
        glSurfaceView.queueEvent(pauseTask);
        glSurfaceView.onPause();
        gvrLayout.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gvrLayout.onResume();
        glSurfaceView.onResume();
        glSurfaceView.queueEvent(resumeTask);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-hides the system bars whenever focus returns; any exception here is swallowed.
        try {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) {
               hideSystemUi();
            }
        } catch (Exception ignored) {}
    }

    @Keep
    public void setGlSurfaceContinuousUpdateMode(boolean state)
    {
        glSurfaceView.setRenderMode(state ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Keep
    public void showWaitingSurface(boolean state) {

        // Any existing layout surface is always removed, so calling with false only clears it.
        clearLayoutSurface();

        if(state) {

            class ShowWaitingSurfaceTask implements Runnable
            {
                public void run() {
                    LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if(inflater != null) {
                        View layout = inflater.inflate(R.layout.waitingview, null);
                        LinearLayoutSurface surface = layout.findViewById(R.id.waitingview_layout);

                        if(surface != null) {
                            LinearLayout parent = (LinearLayout) layout;
                            // A view can have only one parent, so it is detached from the inflated
                            // layout before being added at index 0 of the GVR layout.
                            parent.removeView(surface);
                            gvrLayout.addView(surface, 0);

                            surfaceHelper.setLayoutSurface(surface);
                            surfaceHelper.activateLayoutSurface();
                        }
                        // Only reached when the inflater exists; otherwise the caller waits out
                        // the full 500 ms.
                        synchronized (this) {
                            notify();
                        }
                    }
                }
            }

            ShowWaitingSurfaceTask showTask = new ShowWaitingSurfaceTask();
            synchronized (showTask) {
                runOnUiThread(showTask);
                try {
                    showTask.wait(500);
                } catch (InterruptedException ignored) {}
            }
        }
    }

    @Keep
    public void updateGlSurface()
    {
        // In when-dirty mode each call leads to one onDrawFrame on the GL thread.
        glSurfaceView.requestRender();
    }

    @Keep
    public void updateLayoutSurface() {
        surfaceHelper.updateLayoutSurface();
    }

    @Keep
    public void updateVideoSurface(int unused) { surfaceHelper.updateVideoSurface(unused); }
}
