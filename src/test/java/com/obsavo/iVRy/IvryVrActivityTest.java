/*
 * Drives IvryVrActivity through Robolectric lifecycles. It checks the window flags, the view tree,
 * the reprojection setting, sensor-driven recentering, keys, texture surfaces, and leaving VR
 * mode. The helpers find views by their position under the content view. They also wait on the GL
 * thread by queuing a latch behind earlier events and read the private isConnected through
 * reflection. Calls that reach GvrLayout, GvrApi and AndroidCompat are detected only through the
 * messages those classes write to the log, which ShadowLog captures. The controller field lets
 * tearDown destroy any activity a test leaves open, because isRunning is static and would
 * otherwise carry over between tests.
 */
package com.obsavo.iVRy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.vr.ndk.base.GvrLayout;
import com.obsavo.ivry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class IvryVrActivityTest {

    private ActivityController<IvryVrActivity> controller;

    @After
    public void tearDown() {
        // The isDestroyed check skips tests that already destroyed their activity, so nothing is
        // destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private IvryVrActivity open() {
        controller = Robolectric.buildActivity(IvryVrActivity.class).setup();
        return controller.get();
    }

    private static GvrLayout gvrLayout(IvryVrActivity activity) {
        // GvrLayout is expected to be the first child of the content view.
        return (GvrLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static GLSurfaceView glSurfaceView(IvryVrActivity activity) {
        GvrLayout layout = gvrLayout(activity);
        // The GL view is taken as the last child because the waiting view is inserted before it,
        // at index 0.
        return (GLSurfaceView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Waits until the GL thread has run every event queued before this one. */
    private static void awaitGlThread(IvryVrActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // GL events run in queue order, so the latch counts down only after everything queued
        // earlier. The 5-second bound makes a stuck thread fail the test instead of hanging it.
        glSurfaceView(activity).queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The native side's session state, as the recentering reads it. */
    private static boolean connected(IvryVrActivity activity) throws Exception {
        Method isConnected = IvryVrActivity.class.getDeclaredMethod("isConnected");
        isConnected.setAccessible(true);
        return (Boolean) isConnected.invoke(activity);
    }

    private static void addLinearAccelerationSensor() {
        // Robolectric's SensorManager starts with no sensors. Without this, the activity's
        // sensorListener stays null.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(sensor);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void opensImmersiveVrScreenWithReprojection() {
        // The sensor is added before open, so the activity finds it while being set up.
        addLinearAccelerationSensor();
        IvryVrActivity activity = open();

        assertTrue(IvryVrActivity.isRunning());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking each flag checks that it is set, whatever other bits are present.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertSame(gvrLayout(activity), glSurfaceView(activity).getParent());
        assertTrue(activity.isReprojectionEnabled());
        assertTrue(logged("setVrModeEnabled true"));
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(manager).hasListener(activity.sensorListener));
    }

    @Test
    public void withoutLinearAccelerationSensorMotionRecenteringStaysOff() {
        assertNull(open().sensorListener);
    }

    @Test
    public void preferenceDisablesReprojection() {
        // commit writes synchronously, so the value is stored before open reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("disableReprojection", true).commit();

        assertFalse(open().isReprojectionEnabled());
    }

    @Test
    public void pauseResumeAndDestroyReachGlThreadGvrAndNative() throws Exception {
        addLinearAccelerationSensor();
        IvryVrActivity activity = open();
        // The session connects on the GL thread, so the test waits for that thread before reading
        // the state.
        awaitGlThread(activity);
        assertTrue(connected(activity));

        controller.pause();
        awaitGlThread(activity);
        assertFalse(connected(activity));
        assertTrue(logged("onPause"));

        controller.resume();
        awaitGlThread(activity);
        assertTrue(connected(activity));

        // After destroy the state is read without waiting for the GL thread, so it must already be
        // false.
        controller.pause().stop().destroy();
        assertFalse(IvryVrActivity.isRunning());
        assertFalse(connected(activity));
        assertTrue(logged("shutdown"));
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(manager).hasListener(activity.sensorListener));
    }

    @Test
    public void backIsHandledAndVolumeKeysAreConsumed() {
        IvryVrActivity activity = open();

        // Both volume keys must be consumed, so they return true and leave the activity open.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.isFinishing());

        // Back takes a down and an up event. The pair must finish the activity and reach
        // GvrLayout.onBackPressed, which logs it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertTrue(logged("onBackPressed"));
    }

    /** Sends a jolt along Z, at the 100 samples per second that the screen asks for. */
    private static void jolt(Sensor sensor, long time) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Four samples 10 ms apart, 10,000,000 ns each, which is 100 Hz. Only the second sample
        // carries 1.8 g on Z, about 17.65 m/s², so each jolt is one spike between zeros.
        float[] zValues = {0, 1.8f * SensorManager.GRAVITY_EARTH, 0, 0};
        for (int i = 0; i < zValues.length; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor)
                    .setTimestamp(time + i * 10_000_000L)
                    .setValues(new float[] {0, 0, zValues[i]})
                    .build());
        }
    }

    private static boolean recenteredAfterJolts(long... times) {
        // A fresh sensor of the same type works because sendSensorEventToListeners delivers to
        // every registered listener.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        for (long time : times) {
            jolt(sensor, time);
        }
        // Advancing the main looper by 150 ms runs any delayed work the jolts scheduled before the
        // log is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The whole log is searched. A later call in the same test also sees earlier entries,
        // which is why each test's first call must be false.
        return logged("recenterTracking");
    }

    @Test
    public void twoJoltsWithinASecondRecenter() throws Exception {
        addLinearAccelerationSensor();
        awaitGlThread(open());

        // Jolts at 10 s and 10.5 s are 0.5 s apart, which is within a second.
        assertTrue(recenteredAfterJolts(10_000_000_000L, 10_500_000_000L));
    }

    @Test
    public void oneJoltOrTwoJoltsASecondApartDoNotRecenter() throws Exception {
        addLinearAccelerationSensor();
        awaitGlThread(open());

        assertFalse(recenteredAfterJolts(10_000_000_000L));
        // Here the jolts are 1.5 s apart. The 20 s jolt is also 10 s after the single jolt at 10
        // s.
        assertFalse(recenteredAfterJolts(20_000_000_000L, 21_500_000_000L));
    }

    @Test
    public void joltsDoNotRecenterWhenNotConnected() throws Exception {
        addLinearAccelerationSensor();
        IvryVrActivity activity = open();
        // Pausing disconnects the session, as pauseResumeAndDestroyReachGlThreadGvrAndNative
        // shows, so recentering must be skipped.
        controller.pause();
        awaitGlThread(activity);

        assertFalse(recenteredAfterJolts(10_000_000_000L, 10_500_000_000L));
    }

    /** The colour at the top left of what the view draws into a window bitmap of its own. */
    private static int drawnOnWindow(View view) {
        // A new ARGB_8888 bitmap is fully transparent, so pixel 0 stays 0 if the view draws
        // somewhere else.
        Bitmap window = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(window));
        return window.getPixel(0, 0);
    }

    @Test
    public void waitingSurfaceGoesUnderTheOtherViewsAndAway() {
        IvryVrActivity activity = open();
        GvrLayout layout = gvrLayout(activity);
        // The layout Surface must exist first. Without a valid Surface, LinearLayoutSurface draws
        // to the window.
        activity.createLayoutSurface(7);

        activity.showWaitingSurface(true);
        View waiting = layout.getChildAt(0);
        assertTrue(waiting instanceof LinearLayoutSurface);
        assertEquals(R.id.waitingview_layout, waiting.getId());
        // Index 0 for the waiting view and index 1 for the GL view put the waiting view under the
        // GL view.
        assertSame(glSurfaceView(activity), layout.getChildAt(1));
        // Idling the looper runs posted UI work, such as the invalidate that setSurface triggers.
        shadowOf(Looper.getMainLooper()).idle();
        // It draws into the layout surface's texture, not the window.
        assertEquals(0, drawnOnWindow(waiting));

        activity.showWaitingSurface(false);
        assertNull(waiting.getParent());
        assertEquals(1, layout.getChildCount());
        // With the view removed, its Surface is cleared, so it draws onto the window again and
        // leaves a nonzero pixel.
        assertNotEquals(0, drawnOnWindow(waiting));
        activity.destroyLayoutSurface();
    }

    @Test
    public void layoutSurfaceLivesOnItsTexture() {
        IvryVrActivity activity = open();

        Surface surface = activity.createLayoutSurface(7);
        assertTrue(surface.isValid());
        activity.detachLayoutSurfaceFromContext();
        // SurfaceTexture attaches only while detached, so this detach-then-attach order is
        // required.
        activity.attachLayoutSurfaceToContext(8);
        activity.updateLayoutSurface();
        activity.destroyLayoutSurface();
        // Destroying the pair releases the Surface, which makes it invalid.
        assertFalse(surface.isValid());
    }

    @Test
    public void videoSurfaceLivesOnItsOwnTexture() {
        IvryVrActivity activity = open();
        Surface layoutSurface = activity.createLayoutSurface(7);

        Surface surface = activity.createVideoSurface(9);
        assertNotEquals(layoutSurface, surface);
        activity.detachVideoSurfaceFromContext();
        activity.attachVideoSurfaceToContext(10);
        activity.updateVideoSurface(0);
        activity.destroyVideoSurface();
        assertFalse(surface.isValid());
        // Destroying the video pair must leave the layout pair valid, because each pair has its
        // own texture.
        assertTrue(layoutSurface.isValid());
        activity.destroyLayoutSurface();
    }

    @Test
    public void leavingVrModeStopsDrawingAndReturnsToTheLauncher() {
        IvryVrActivity activity = open();
        activity.setGlSurfaceContinuousUpdateMode(true);
        activity.showWaitingSurface(true);

        // Leaving VR mode should return rendering to when-dirty, remove the waiting view, finish
        // the activity, and start the launcher.
        activity.leaveVrMode();
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glSurfaceView(activity).getRenderMode());
        assertEquals(1, gvrLayout(activity).getChildCount());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IvryNativeActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing launcher and clears the activities above
        // it, instead of stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Calls as the native side does, from a thread of its own, then runs the UI thread's queue. */
    private static void onNativeThread(Runnable call) throws Exception {
        // An exception on another thread does not reach JUnit, so the handler records it. join
        // makes the record visible before the assertion.
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread thread = new Thread(call);
        thread.setUncaughtExceptionHandler((t, e) -> thrown.set(e));
        thread.start();
        thread.join();
        assertNull(thrown.get());
        // AndroidCompat posts the window change with runOnUiThread, so the flag is applied only
        // once the main looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reprojectionPerformanceContextAndRenderModeAnswerTheNativeSide() throws Exception {
        IvryVrActivity activity = open();

        activity.enableReprojection(false);
        assertFalse(activity.isReprojectionEnabled());
        int sustained = WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE;
        onNativeThread(() -> activity.enableSustainedPerformance(true));
        assertEquals(sustained, activity.getWindow().getAttributes().privateFlags & sustained);
        onNativeThread(() -> activity.enableSustainedPerformance(false));
        assertEquals(0, activity.getWindow().getAttributes().privateFlags & sustained);
        // GvrApi numbers its context handles from 1 with a pre-increment, so a real handle is
        // never 0.
        assertNotEquals(0, activity.getGvrApi());
        activity.setGlSurfaceContinuousUpdateMode(true);
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glSurfaceView(activity).getRenderMode());
        activity.setGlSurfaceContinuousUpdateMode(false);
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glSurfaceView(activity).getRenderMode());
    }
}
