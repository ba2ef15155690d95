/*
 * Wraps a bound Android service for controller and head tracking, pairing, channel, firmware
 * update and vibration, and turns raw controller key and touch samples into per-frame events.
 * bindControllerService starts an asynchronous bind. When serviceConnection's onServiceConnected
 * runs, it stores the AIDL proxy in msCVService, sets isBound, registers a callback that forwards
 * a few service events to the single registered BindControllerCallback, and reports bindSuccess.
 * Nearly every public method checks msCVService and isBound first; when the service is missing or
 * a remote call throws, it logs and returns a fixed default such as -1, false or an array of zeros
 * instead of throwing. getControllerKeyEventUnityExt keeps per-hand key history and swipe helpers
 * in static arrays between calls, so its edge, click and swipe results depend on the order and
 * timing of repeated polls. All state is static, so every caller shares one client.
 */
package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService;
import com.quasavex.picovrlib.cvcontrollerlib.ICVAIDLServiceCallback;

/**
 * Used only through static members. The binding state, the proxy and the per-hand input history
 * are shared by all callers.
 */
public class ControllerClient {
    public static final String ACION_CONTROLLER_SERVICE_UNBINDED = "com.quasavex.picovrlib.broadcast.controller.service.unbinded";
    public static final String ACION_CONTROLLER_SERVICE_BINDED = "com.quasavex.picovrlib.broadcast.controller.service.binded";
    public static final String ACTION_CONTROLLER_SERVICE = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService";
    public static final String CONTROLLER_SERVICE_PACKAGE_NAME = "com.quasavex.picovrlib.cvcontroller";
    public static final String CONTROLLER_SERVICE_CLASS_NAME = "com.quasavex.picovrlib.cvcontrollerlib.CVControllerService";
    public static final String EXTRA_FROM_HOME_KEY = "android.intent.extra.FROM_HOME_KEY";
    /**
     * Holds the context last given to bindControllerService or unbindControllerService.
     * startLauncher starts its activity through it, so it stays null until one of those has run.
     */
    public static Context mContext;
    public static final String TAG = "ControllerClient";
    /**
     * Holds the single listener set by registerBindCallback. Each forwarding site checks it for
     * null, and a later registration replaces the earlier one.
     */
    private static BindControllerCallback bindCallback;
    /**
     * True from onServiceConnected until onServiceDisconnected or unbindControllerService.
     * unbindControllerService clears this flag but leaves msCVService set, which is why the guards
     * test both values.
     */
    private static boolean isBound;
    /**
     * Set by bind and cleared by unbind. The connection stays registered until unbindService, even
     * before it connects, after the service dies, or when bindService returned false.
     */
    private static boolean bindRequested;
    /**
     * Stored by setGameObjectCallback. The static block starts it as an empty string rather than
     * null.
     */
    static String unityObjectName;
    /**
     * AIDL proxy to the service. It is null until the first connection and set to null again when
     * the service disconnects.
     */
    public static CVControllerAIDLService msCVService = null;
    /**
     * Fetched on the first volume call and reused afterwards, even if a later call passes a
     * different context.
     */
    private static AudioManager audioManager = null;
    /**
     * Key values from the previous getControllerKeyEventUnityExt call, after index 7 is
     * thresholded. Row 0 is port 0 and row 1 is any other port. Comparing against these values
     * yields the press and release edges.
     */
    static int[][] lastKeyStates = new int[2][13];
    /**
     * Wall-clock milliseconds at which each key of each hand was last seen pressed, or 0 when no
     * press is being timed. The click and long-press checks both clear it, so one press fires at
     * most one of the two.
     */
    static long[][] keyPressTimes = new long[2][13];
    /**
     * Swipe state carried across polls. Slots 0 and 1 serve getControllerSwipeEvent, indexed by
     * the controller index as given. Slots 2 and 3 serve getTouchSwipeDirection, indexed at hand
     * plus 2.
     */
    static Utils.SwipeDataHelper[] swipeHelpers = new Utils.SwipeDataHelper[4];

    static {
        ControllerClient.unityObjectName = "";
        // The first two helpers are built with 1 and the last two with 0, matching the third
        // Position argument that getControllerSwipeEvent and getTouchSwipeDirection pass.
        ControllerClient.swipeHelpers[0] = new Utils.SwipeDataHelper(1);
        ControllerClient.swipeHelpers[1] = new Utils.SwipeDataHelper(1);
        ControllerClient.swipeHelpers[2] = new Utils.SwipeDataHelper(0);
        ControllerClient.swipeHelpers[3] = new Utils.SwipeDataHelper(0);
    }

    /**
     * One connection object serves every bind and unbind. Android matches unbindService to
     * bindService by this instance, so it must remain the same object.
     */
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(ControllerClient.TAG, "scv ServiceConnection Connected ");
            ControllerClient.msCVService = CVControllerAIDLService.Stub.asInterface(binder);
            // isBound is set before the callback is registered, so the guarded methods already
            // work even if registerCallback throws below.
            ControllerClient.isBound = true;
            try {
                // A new stub is made on each connection because the earlier service instance is
                // gone. Incoming calls on it arrive on binder threads of this process, not on the
                // caller's thread.
                ControllerClient.msCVService.registerCallback(new ICVAIDLServiceCallback.Stub() {
                    @Override
                    public void feedbackConnectStatus(int index, int state) {
                        // Forwards connection state to controllerConnectStateChanged. Like the
                        // other forwarding methods below, it does nothing while no callback is
                        // registered.
                        if(ControllerClient.bindCallback != null) {
                            ControllerClient.bindCallback.controllerConnectStateChanged(index, state);
                        }
                    }

                    @Override
                    public void feedbackControllerBlePacketLossRate(int index, float rate) {}

                    @Override
                    public void feedbackControllerBusyStatus(int status) {}

                    @Override
                    public void feedbackControllerCombinedKeyUnbind(int index) {}

                    @Override
                    public void feedbackControllerControllerSn(int index, String sn) {}

                    @Override
                    public void feedbackControllerDeviceBleMac(int index, String bleMac) {}

                    @Override
                    public void feedbackControllerDeviceVersion(int index, String version) {}

                    @Override
                    public void feedbackControllerDeviceVersionSN(int index, String versionSn) {}

                    @Override
                    public void feedbackControllerNDIVersion(int index, String version) {}

                    @Override
                    public void feedbackControllerOTAErroCode(int index, int type, int errorCode) {}

                    @Override
                    public void feedbackControllerOTAProgress(int index, int type, int progress) {}

                    @Override
                    public void feedbackControllerOTAStatusCode(int index, int statusCode) {}

                    @Override
                    public void feedbackControllerStatus(int status) {}

                    @Override
                    public void feedbackControllerThreadStarted() {
                        if(ControllerClient.bindCallback != null) {
                            ControllerClient.bindCallback.onControllerThreadStarted();
                        }
                    }

                    @Override
                    public void feedbackControllerUnbind(int index) {}

                    @Override
                    public void feedbackControllerUniqueIdentifier(String identifier) {}

                    @Override
                    public void feedbackDeviceChannel(int index, int channel) {
                        if(ControllerClient.bindCallback != null) {
                            ControllerClient.bindCallback.onCVChannelChanged(index, channel);
                        }
                    }

                    @Override
                    public void feedbackDeviceInfo(String deviceName, String deviceAddress, int type) {}

                    @Override
                    public void feedbackHandNessSerialNumChanged(int handNess) {
                        if(ControllerClient.bindCallback != null) {
                            ControllerClient.bindCallback.onHandNessChanged(handNess);
                        }
                    }

                    @Override
                    public void feedbackMainControllerSerialNumChanged(int serialNum) {
                        if(ControllerClient.bindCallback != null) {
                            ControllerClient.bindCallback.onMainControllerSerialNumChanged(serialNum);
                        }
                    }

                    @Override
                    public void feedbackOTAComplete(int result) {}

                    @Override
                    public void feedbackStationOTAErroCode(int errorCode) {}

                    @Override
                    public void feedbackStationOTAProgress(int progress) {}
                });
            }
            catch(RemoteException e) {
                // A failed registration is only printed. bindSuccess below still fires, so that
                // report means the proxy is set, not that feedback events will arrive.
                e.printStackTrace();
            }

            if(ControllerClient.bindCallback != null) {
                ControllerClient.bindCallback.bindSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(ControllerClient.TAG, "scv ServiceConnection Disconnected ");
            ControllerClient.msCVService = null;
            ControllerClient.isBound = false;
            if(ControllerClient.bindCallback != null) {
                // unbindSuccess here reports a lost connection. An explicit
                // unbindControllerService never reaches this line.
                ControllerClient.bindCallback.unbindSuccess();
            }
        }
    };

    /**
     * Passes center, transfer and type straight to the service. When unbound it only logs, so the
     * values are neither kept nor resent after a later connection.
     */
    public static void SetCenterTransfer(final float[] center, final float[] transfer, final int type) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound)
        {
            Log.d(ControllerClient.TAG, "Can not SetCenterTransfer cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client SetCenterTransfer");
                ControllerClient.msCVService.SetCenterTransfer(center, transfer, type);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends head data and prediction time. When the remote call throws, it retries through
     * SetCenterTransfer with a zero center, headData as the transfer array and type 3; that second
     * call handles its own failure.
     */
    public static void SetHeadDataAndPreTime(final float[] headData, final float preTime) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not SetHeadDataAndPreTime cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.SetHeadDataAndPreTime(headData, preTime);
            }
            catch(RemoteException e) {
                ControllerClient.SetCenterTransfer(new float[]{0f, 0f, 0f}, headData, 3);
            }
        }
    }

    /**
     * Maps a touch to one of four inclusive rectangles, tested in the order 1, 2, 3, 4. It returns
     * 0 when touchState is 0 or no rectangle holds the point. Shared borders go to the first
     * match: (82, 82) lies in both the 2 and 3 ranges and returns 2. The centre (120, 120) and the
     * corners, such as (10, 10), return 0.
     */
    private static int getTouchRegion(final int touchState, final int touchX, final int touchY) {
        if(touchState == 0) {
            return 0;
        }

        if(touchX >= 172 && touchX <= 255 && touchY >= 82 && touchY <= 172) {
            return 1;
        }

        if(touchX >= 0 && touchX <= 82 && touchY >= 82 && touchY <= 172) {
            return 2;
        }

        if(touchX >= 82 && touchX <= 172 && touchY >= 0 && touchY <= 82) {
            return 3;
        }

        if(touchX >= 82 && touchX <= 172 && touchY >= 172 && touchY <= 255) {
            return 4;
        }

        return 0;
    }

    /**
     * Reads a system property through reflection on the hidden android.os.SystemProperties class
     * and parses the value as an int. It returns -1 when the property is unset, is not numeric, or
     * the reflective call fails.
     */
    private static int getSystemProperty(final String key) {
        int value = -1;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // get is static, so invoke ignores the class object passed as receiver. The default
            // "-1" makes an unset property parse to -1 instead of failing.
            value = Integer.parseInt((String)systemProperties.getMethod("get", String.class, String.class).invoke(systemProperties, key, "-1"));
            Log.i(ControllerClient.TAG, key + " is " + value);
        }
        catch(Exception e) {
            // A NumberFormatException from a non-numeric value lands here and leaves value at -1.
            // Errors, which are not Exceptions, go to the Throwable handler below and are
            // swallowed without a trace.
            e.printStackTrace();
        }
        catch(Throwable t) {
        }

        Log.i(ControllerClient.TAG, "getSystemprop " + value);
        return value;
    }

    /**
     * Returns true only if the package manager has an entry for packageName. A null or empty name
     * returns false without a lookup, and a NameNotFoundException is printed and also yields
     * false.
     */
    private static boolean isPackageInstalled(final Context context, final String packageName) {
        PackageInfo packageInfo = null;
        if(packageName != null && !packageName.isEmpty()) {
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            }
            catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return packageInfo != null;
        }

        return false;
    }

    /**
     * Builds a swipe from successive touch samples. While samples are non-zero, it keeps the first
     * as the down position and the latest as the up position. On the first zero sample it
     * classifies the movement and resets the helper. Only that release call can return a
     * direction; each call during the touch returns 0.
     */
    private static int getTouchSwipeDirection(final int touchX, final int touchY, final int deviceIndex) {
        Utils.Position position = new Utils.Position(touchX, touchY, 0);
        int direction = 0;
        // Helpers 2 and 3 belong to this method, so deviceIndex must be 0 or 1.
        int helperIndex = deviceIndex + 2;
        ControllerClient.swipeHelpers[helperIndex].touchPosition = position;
        if(!ControllerClient.swipeHelpers[helperIndex].touchPosition.isZeroValue()) {
            // touchClock marks that a touch has begun, so only the first non-zero sample sets
            // startTime and the down position.
            if(!ControllerClient.swipeHelpers[helperIndex].touchClock) {
                ControllerClient.swipeHelpers[helperIndex].startTime = System.currentTimeMillis();
                ControllerClient.swipeHelpers[helperIndex].touchDownPosition = ControllerClient.swipeHelpers[helperIndex].touchPosition;
                ControllerClient.swipeHelpers[helperIndex].touchClock = true;
            }

            ControllerClient.swipeHelpers[helperIndex].touchUpPosition = ControllerClient.swipeHelpers[helperIndex].touchPosition;
        }
        else {
            // The duration runs from the first touching poll to the first released poll, so
            // polling intervals stretch it.
            ControllerClient.swipeHelpers[helperIndex].endTime = System.currentTimeMillis();
            // Only gestures of 270 ms or less count. Slower ones fall through to reset with
            // direction 0.
            if(ControllerClient.swipeHelpers[helperIndex].endTime - ControllerClient.swipeHelpers[helperIndex].startTime <= 270) {
                // With down (100, 100) and up (160, 120), swipeData is (60, 20). Both parts exceed
                // 10 and |20 / 60| is below 1.732, so isVertical is set and the branch below
                // yields 1. From (100, 100) to (40, 120), the same test sets isVertical with a
                // negative x, which yields 2.
                ControllerClient.swipeHelpers[helperIndex].swipeData = ControllerClient.swipeHelpers[helperIndex].touchUpPosition.sub(ControllerClient.swipeHelpers[helperIndex].touchDownPosition);
                // When either part is 10 or less, the flags keep whatever the helper already
                // holds, and the direction below follows those values rather than this swipe's
                // ratio.
                if(Math.abs(ControllerClient.swipeHelpers[helperIndex].swipeData.x) > 10 && Math.abs(ControllerClient.swipeHelpers[helperIndex].swipeData.y) > 10) {
                    // 1.732 is about √3, the tangent of 60°. The ratio is |y| over |x|, so a swipe
                    // of (+20, −40) gives 2 and is classified on the y axis whatever the signs.
                    if(Math.abs(((float)ControllerClient.swipeHelpers[helperIndex].swipeData.y) / (ControllerClient.swipeHelpers[helperIndex].swipeData.x)) < 1.732) {
                        ControllerClient.swipeHelpers[helperIndex].isVertical = true;
                        ControllerClient.swipeHelpers[helperIndex].isHorizontal = false;
                    }
                    else {
                        ControllerClient.swipeHelpers[helperIndex].isVertical = false;
                        ControllerClient.swipeHelpers[helperIndex].isHorizontal = true;
                    }
                }

                // isVertical with positive x gives 1. Otherwise the inner tests give 2 for
                // negative x with isVertical, then 4 or 3 by the sign of y with isHorizontal, and
                // 0 when none holds. For example, (100, 100) to (115, 160) has ratio 4, so it is
                // horizontal with positive y and yields 4.
                if(ControllerClient.swipeHelpers[helperIndex].swipeData.x <= 0f || !ControllerClient.swipeHelpers[helperIndex].isVertical) {
                    if(ControllerClient.swipeHelpers[helperIndex].swipeData.x < 0f && (ControllerClient.swipeHelpers[helperIndex].isVertical)) {
                        direction = 2;
                    }
                    else if(ControllerClient.swipeHelpers[helperIndex].swipeData.y > 0f && (ControllerClient.swipeHelpers[helperIndex].isHorizontal)) {
                        direction = 4;
                    }
                    else if(ControllerClient.swipeHelpers[helperIndex].swipeData.y < 0f && (ControllerClient.swipeHelpers[helperIndex].isHorizontal)) {
                        direction = 3;
                    }
                }
                else {
                    direction = 1;
                }
            }

            // reset runs for each zero sample, whether or not the swipe was fast enough to
            // classify.
            ControllerClient.swipeHelpers[helperIndex].reset();
        }

        return direction;
    }

    /**
     * Starts an asynchronous bind. msCVService and isBound change only when onServiceConnected
     * runs later, so service calls made right after this return their defaults. Naming the package
     * makes the intent explicit, which bindService requires.
     */
    public static void bindControllerService(final Context context) {
        ControllerClient.mContext = context;
        Intent intent = new Intent(ControllerClient.ACTION_CONTROLLER_SERVICE);
        intent.setPackage(ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive for as long
        // as the binding lasts.
        context.bindService(intent, ControllerClient.serviceConnection, Context.BIND_AUTO_CREATE);
        ControllerClient.bindRequested = true;
        Log.d(ControllerClient.TAG, "Bind CVControllerAIDLService.");
    }

    /**
     * Forwards the pairing request for index and returns at once. No outcome comes back through
     * this method.
     */
    public static void enterPairMode(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not enterPairMode cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client enterPairMode(" + index + ")");
                ControllerClient.msCVService.enterPairMode(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs both MAC strings, then passes them on unchanged.
     */
    public static void enterUSBPairMode(final String bleMac1, final String bleMac2) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not enterUSBPairMode cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client enterUSBPairMode( bleMac1 " + bleMac1 + " bleMac2 " + bleMac2 + ")");
                ControllerClient.msCVService.enterUSBPairMode(bleMac1, bleMac2);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when both properties read as non-zero. getSystemProperty gives -1 for an
     * unset or unreadable property, and -1 is non-zero, so a device lacking both properties
     * reports true. Only an explicit 0 in either property yields false.
     */
    public static boolean getBoundaryEnableStatus() {
        boolean enabled = false;
        if(ControllerClient.getSystemProperty("persist.pvrcon.seethrough.enable") != 0) {
            if(ControllerClient.getSystemProperty("pvr.config.seethrough.enable") != 0) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Returns -1 when unbound or when the call fails, so callers cannot tell those cases from a -1
     * reported by the service.
     */
    public static int getCV2ControllerConnectionState(final int index) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get connectstate cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.getCV2ControllerConnectionState(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns four zeros when unbound or failing; otherwise it returns the service's array as
     * given. getControllerKeyEventUnityExt appends these values after the standard key values.
     */
    public static int[] getCV2ControllerKeyEvent(final int index) {
        int[] result = new int[4];
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getCV2ControllerKeyEvent(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Seven zeros are the default when unbound or on RemoteException; any array from the service
     * replaces them.
     */
    public static float[] getController6dofPose(final int index) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getController6dofPose(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Uses -1 as the not-available time for both the unbound and the failed case.
     */
    public static long getController6dofPoseTime(final int port) {
        long poseTime = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get getController6dofPoseTime cause CvService not binded.");
        }
        else {
            try {
                poseTime = ControllerClient.msCVService.getController6dofPoseTime(port);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return poseTime;
    }

    /**
     * Returns 0, not the -1 that most getters here use, when unbound or when the remote call
     * fails.
     */
    public static int getControllerAbility(final int port) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getcontrollerdofability cause CvService not binded.");
        }
        else {
            try {
                return ControllerClient.msCVService.GetControllerDofAbilityState(port);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns a new array of three zeros both when unbound and when the call throws.
     */
    public static float[] getControllerAcceleration(final int port) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get acc cause CvService not binded.");
            return new float[]{0f, 0f, 0f};
        }

        try {
            return ControllerClient.msCVService.getControllerAcceleration(port);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return new float[]{0f, 0f, 0f};
        }
    }

    /**
     * Uses the same three-zero fallback as getControllerAcceleration and
     * getControllerLinearVelocity.
     */
    public static float[] getControllerAngularVelocity(final int port) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get gyro cause CvService not binded.");
            return new float[]{0f, 0f, 0f};
        }

        try {
            return ControllerClient.msCVService.getControllerAngularVelocity(port);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return new float[]{0f, 0f, 0f};
        }
    }

    /**
     * Returns -1 when no binding-state value could be fetched.
     */
    public static int getControllerBindingState(final int port) {
        int bindingState = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get ControllerBindingState cause CvService not binded.");
        }
        else {
            try {
                bindingState = ControllerClient.msCVService.getControllerBindingState(port);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return bindingState;
    }

    /**
     * Makes the same remote call as getCtrChannel but catches any Exception. A runtime exception
     * from the proxy therefore yields -1 here, while getCtrChannel lets it propagate.
     */
    public static int getControllerChannel(final int controllerIndex) {
        int channel = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getControllerChannel cause CvService not binded.");
        }
        else {
            try {
                channel = ControllerClient.msCVService.getCtrChannel(controllerIndex);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return channel;
    }

    /**
     * Same -1 fallback as getCV2ControllerConnectionState, but it asks the service's
     * getControllerConnectionState query.
     */
    public static int getControllerConnectionState(final int index) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get connectstate cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.getControllerConnectionState(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns three zeros when unbound or when the call throws.
     */
    public static float[] getControllerDistanceInfo(final int index) {
        float[] result = new float[]{0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerDistanceInfo(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Seven zeros when unbound or failing; otherwise the service's array.
     */
    public static float[] getControllerFixedSensorState(final int index) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerFixedSensorState(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns nine zeros when unbound, when the call fails, or when the service returns null. The
     * final check covers the null case.
     */
    public static int[] getControllerKeyEvent(final int port) {
        int[] result = new int[9];
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerKeyEvent(port);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result == null ? new int[9] : result;
    }

    /**
     * Turns one poll of raw key and touch data into 67 values: five per key for 13 keys, then a
     * swipe direction at 65 and a touch region at 66. It compares against lastKeyStates and
     * keyPressTimes for the same hand, so each result is relative to that hand's previous call.
     * Call it once per frame per hand.
     */
    public static int[] getControllerKeyEventUnityExt(int port) {
        int hand = 0;
        // Port 0 maps to hand 0, and every other port shares hand 1's history and helpers.
        if(port != 0) {
            hand = 1;
        }

        // Defaults to nine zeros when unbound or failing, so the copy below still fills 9 + 4 = 13
        // slots.
        int[] keyEvent = new int[9];
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                keyEvent = ControllerClient.msCVService.getControllerKeyEvent(port);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        // Makes a second remote call in the same poll. With a nine-value first array, its four
        // values land at indices 9 to 12 of keys.
        int[] cv2KeyEvent = ControllerClient.getCV2ControllerKeyEvent(port);
        int[] keys = new int[13];
        // keys holds exactly 13 values, so the two arrays together must not be longer than that.
        System.arraycopy(keyEvent, 0, keys, 0, keyEvent.length);
        System.arraycopy(cv2KeyEvent, 0, keys, keyEvent.length, cv2KeyEvent.length);
        // Turns index 7 into 0 or 1 with a threshold: 171 becomes 1 and 170 becomes 0, so the
        // value can take part in the exact 0/1 edge tests below.
        if(keys[7] > 170) {
            keys[7] = 1;
        }
        else {
            keys[7] = 0;
        }

        // per key: [0] current, [1] pressed now, [2] released now, [3] held for 500 ms, [4] short click
        int[][] keyStates = new int[13][5];
        for(int i = 0; i < 13; ++i) {
            keyStates[i][0] = keys[i];
            // Indices 0, 1 and keyEvent.length - 1 (8 for a nine-value array) keep only their raw
            // value in column 0, and their other columns stay 0. The edge tests compare against
            // exactly 0 and 1, so any other key value never yields a press or release.
            if(i != 0 && i != 1 && i != keyEvent.length - 1) {
                int isDown = 1;
                // A press edge needs the previous value 0 and the current 1. For example, 0 then 1
                // gives isDown 1, while 1 then 1 gives 0.
                if(ControllerClient.lastKeyStates[hand][i] != 0 || keys[i] != 1) {
                    isDown = 0;
                }

                keyStates[i][1] = isDown;
                int isUp = 1;
                // A release edge needs the previous value 1 and the current 0, the mirror of the
                // press test.
                if(ControllerClient.lastKeyStates[hand][i] != 1 || keys[i] != 0) {
                    isUp = 0;
                }

                keyStates[i][2] = isUp;
                if(keyStates[i][1] == 1) {
                    // The timer starts on the press edge. A press at t = 0 released on a poll at t
                    // = 300 sets column 2 and column 4, with column 3 left at 0.
                    ControllerClient.keyPressTimes[hand][i] = System.currentTimeMillis();
                }

                long now = System.currentTimeMillis();
                // A release before 500 ms counts as a short click. Clearing the timer keeps the
                // long-press check below from also firing for the same press.
                if(keyStates[i][2] == 1 && ControllerClient.keyPressTimes[hand][i] != 0 && now - ControllerClient.keyPressTimes[hand][i] < 500) {
                    ControllerClient.keyPressTimes[hand][i] = 0;
                    keyStates[i][4] = 1;
                }

                // While the key is held, the first poll at 500 ms or more after the press sets
                // column 3 once and clears the timer, so a later release is a plain release with
                // no click. If no poll falls in between, a release at 600 ms sets columns 2 and 3
                // in the same call.
                if(ControllerClient.keyPressTimes[hand][i] != 0 && now - ControllerClient.keyPressTimes[hand][i] >= 500) {
                    keyStates[i][3] = 1;
                    ControllerClient.keyPressTimes[hand][i] = 0;
                }
            }
        }

        // History is written only after all keys are processed, and it stores the thresholded
        // index 7, so the next call compares against 0 or 1 there.
        System.arraycopy(keys, 0, ControllerClient.lastKeyStates[hand], 0, 13);
        // getType is another remote call. When it reports 4, the edge-band logic of
        // getControllerSwipeEvent runs with helpers 0 and 1; otherwise the timed swipe of
        // getTouchSwipeDirection runs with helpers 2 and 3. When unbound, getType returns 3, so
        // the timed swipe is chosen. Both use keyEvent[0] and keyEvent[1] as touch coordinates.
        int swipeDirection = ControllerClient.getType() != 4 ? ControllerClient.getTouchSwipeDirection(keyEvent[0], keyEvent[1], hand) : ControllerClient.getControllerSwipeEvent(keyEvent[0], keyEvent[1], hand);
        // keyEvent[4] is the touch state passed to getTouchRegion. A 0 there forces region 0
        // whatever the coordinates.
        int touchRegion = ControllerClient.getTouchRegion(keyEvent[4], keyEvent[0], keyEvent[1]);
        // Packs row by row: key i, column c goes to i * 5 + c. Key 3's press flag is result[16],
        // and key 12's click flag is result[64].
        int[] result = new int[67];
        for(int i = 0; i < 13; ++i) {
            for(int column = 0; column < 5; ++column) {
                result[i * 5 + column] = keyStates[i][column];
            }
        }

        result[65] = swipeDirection;
        result[66] = touchRegion;
        return result;
    }

    /**
     * Returns three zeros when unbound or when the call throws, matching the acceleration and
     * angular velocity getters.
     */
    public static float[] getControllerLinearVelocity(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get LinearVel cause CvService not binded.");
            return new float[]{0f, 0f, 0f};
        }

        try {
            return ControllerClient.msCVService.getControllerLinearVelocity(index);
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return new float[]{0f, 0f, 0f};
        }
    }

    /**
     * Returns -1 when unbound or failing; otherwise the progress value from the service.
     */
    public static int getControllerOtaUpdateProgress() {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getControllerOtaUpdateProgress cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getControllerOtaUpdateProgress"); result = ControllerClient.msCVService.getControllerOtaUpdateProgress();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Seven zeros when unbound or when the call throws.
     */
    public static float[] getControllerSensorState(final int index) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerSensorState(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sends data along with index to the service's getControllerSensorData. The returned array is
     * the result, with seven zeros as the fallback.
     */
    public static float[] getControllerSensorState(final int index, final float[] data) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerSensorData(index, data);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Adds predictTime to the request and keeps the same seven-zero fallback.
     */
    public static float[] getControllerSensorStatePredict(final int index, final float[] data, final float predictTime) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerSensorDataPredict(index, data, predictTime);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * On RemoteException it falls back to getControllerSensorStateWithTransfer. That is a second
     * remote call, which itself gives seven zeros if it also fails. The first failure is not
     * printed.
     */
    public static float[] getControllerSensorStateWithHeadDataAndPreTime(final int index) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerSensorStateWithHeadDataAndPreTime(index);
            }
            catch(RemoteException e) {
                result = ControllerClient.getControllerSensorStateWithTransfer(index);
            }
        }

        return result;
    }

    /**
     * Seven zeros when unbound or failing; otherwise the service's transfer result.
     */
    public static float[] getControllerSensorStateWithTransfer(final int index) {
        float[] result = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f};
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                result = ControllerClient.msCVService.getControllerSensorDataTransfer(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Only asks the service for the serial number of index. This method returns nothing.
     */
    public static void getControllerSnCode(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getControllerSnCode(" + index + ")");
                ControllerClient.msCVService.getControllerSn(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads a touch as an edge control. While touching, entering the band at 225 and above or at
     * 30 and below on an axis sets swipeDirectionState to that edge's number and sets rockerState.
     * Holding there returns the number again each time rtime runs out. On release it returns the
     * last state, if the down position was non-zero, and then resets.
     * getControllerKeyEventUnityExt calls it with hand 0 or 1.
     */
    public static int getControllerSwipeEvent(final int touchX, final int touchY, final int controllerIndex) {
        Utils.Position position = new Utils.Position(touchX, touchY, 1);
        int direction = 0;
        ControllerClient.swipeHelpers[controllerIndex].touchPosition = position;
        if(!ControllerClient.swipeHelpers[controllerIndex].touchPosition.isZeroValue()) {
            if(!ControllerClient.swipeHelpers[controllerIndex].touchClock) {
                ControllerClient.swipeHelpers[controllerIndex].startTime = System.currentTimeMillis();
                ControllerClient.swipeHelpers[controllerIndex].touchDownPosition = ControllerClient.swipeHelpers[controllerIndex].touchPosition;
                ControllerClient.swipeHelpers[controllerIndex].touchClock = true;
            }

            ControllerClient.swipeHelpers[controllerIndex].touchUpPosition = ControllerClient.swipeHelpers[controllerIndex].touchPosition;
            // The edge bands are 225 and above, or 30 and below, on each axis. y is tested before
            // x, so a corner such as (240, 240) records 4, not 1.
            if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.y >= 225) {
                ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState = 4;
                ControllerClient.swipeHelpers[controllerIndex].rockerState = true;
            }
            else if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.y <= 30) {
                ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState = 3;
                ControllerClient.swipeHelpers[controllerIndex].rockerState = true;
            }
            else if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.x < 225) {
                if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.x <= 30) {
                    ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState = 2;
                    ControllerClient.swipeHelpers[controllerIndex].rockerState = true;
                }
                else if(!ControllerClient.swipeHelpers[controllerIndex].rockerState) {
                    ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState = 0;
                }
            }
            else {
                ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState = 1;
                ControllerClient.swipeHelpers[controllerIndex].rockerState = true;
            }

            // repeat the direction while the touch stays at an edge
            ControllerClient.swipeHelpers[controllerIndex].rtime -= 0.015;
            if(ControllerClient.swipeHelpers[controllerIndex].rtime > 0f) {
                // Returns 0 between repeats, so reaching an edge yields a number only on a poll
                // where rtime has run out.
                return direction;
            }

            // After running out, rtime restarts at 0.5. At 0.015 per call it stays positive for 33
            // more calls (0.5 − 33 × 0.015 = 0.005) and runs out on the 34th, so a held edge
            // repeats every 34 polls. A poll that runs out away from any edge falls through and
            // returns 0.
            ControllerClient.swipeHelpers[controllerIndex].rtime = 0.5f;
            // These checks use the same bands and order as above, so a corner returns the y edge.
            if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.y >= 225) {
                return 4;
            }

            if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.y <= 30) {
                return 3;
            }

            if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.x >= 225) {
                return 1;
            }

            if(ControllerClient.swipeHelpers[controllerIndex].touchUpPosition.x <= 30) {
                return 2;
            }
        }
        else {
            ControllerClient.swipeHelpers[controllerIndex].endTime = System.currentTimeMillis();
            // A release with a zero down position returns 0 even if swipeDirectionState holds a
            // number.
            if(!ControllerClient.swipeHelpers[controllerIndex].touchDownPosition.isZeroValue()) {
                direction = ControllerClient.swipeHelpers[controllerIndex].swipeDirectionState;
            }

            ControllerClient.swipeHelpers[controllerIndex].reset();
        }

        return direction;
    }

    /**
     * Only asks the service to query the unique identifier. This method returns nothing.
     */
    public static void getControllerUniqueID() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getControllerUniqueID cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getControllerUniqueID");
                ControllerClient.msCVService.queryUniqueIdentifier();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests version and serial number for index. The method returns nothing.
     */
    public static void getControllerVersionAndSN(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getControllerVersionAndSN cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getControllerVersionAndSN");
                ControllerClient.msCVService.queryControllerVersionSN(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when unbound or on RemoteException; getControllerChannel makes the same call with
     * a broader catch.
     */
    public static int getCtrChannel(final int index) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get getCtrChannel cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.getCtrChannel(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns -1 when no pose state could be fetched.
     */
    public static int getCtrlerPoseStateStatus(final int index) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get CtrlerPoseStateStatus cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.getCtrlerPoseStateStatus(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Logs the index and requests the BLE MAC. This method returns nothing.
     */
    public static void getDeviceBleMac(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getDeviceBleMac cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getDeviceBleMac(" + index + ")");
                ControllerClient.msCVService.getDeviceBleMac(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the index and requests the device version. This method returns nothing.
     */
    public static void getDeviceVersion(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getDeviceVersion cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getDeviceVersion(" + index + ")");
                ControllerClient.msCVService.getDeviceVersion(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its fallback of seven values has 1 at index 3, unlike the all-zero defaults of the
     * controller getters. A new array is made for each fallback.
     */
    public static float[] getHeadSensorState() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not  getHeadSensorState cause CvService not binded.");
            return new float[]{0f, 0f, 0f, 1f, 0f, 0f, 0f};
        }

        try {
            return ControllerClient.msCVService.getHeadSensorState();
        }
        catch(RemoteException e) {
            e.printStackTrace();
            return new float[]{0f, 0f, 0f, 1f, 0f, 0f, 0f};
        }
    }

    /**
     * Reads the service's main controller serial number, or returns -1 when it is unavailable.
     * setMainController writes the same setting.
     */
    public static int getMainControllerIndex() {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getMainControllerIndex cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.getMainControllerSerialNum();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Requests the version for index. Unlike most requests here, the call itself is not logged.
     */
    public static void getNDIVersion(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get getNDIVersion cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.getNDIVersion(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns -1 when unbound or when the call fails.
     */
    public static int getStationOtaUpdateProgress() {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getStationOtaUpdateProgress cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getStationOtaUpdateProgress"); result = ControllerClient.msCVService.getStationOtaUpdateProgress();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Logs the call and returns the service's pair state, or -1 when unbound or when the call
     * fails.
     */
    public static int getStationPairState() {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not getStationPairState cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client getStationPairState"); result = ControllerClient.msCVService.getStationPairState();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns 3 when unbound or when any Exception occurs. getControllerKeyEventUnityExt treats
     * anything but 4 as the timed-swipe case, so this fallback selects that path.
     */
    public static int getType() {
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                return ControllerClient.msCVService.getType();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        return 3;
    }

    /**
     * Calls the service's interruptPairMode, which takes no index, unlike stopCV2PairingMode.
     */
    public static void interruptStationPairMode() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not interruptStationPairMode cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client interruptStationPairMode");
                ControllerClient.msCVService.interruptPairMode();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false both when unbound and on failure, so false alone does not show that the
     * service answered.
     */
    public static boolean isChargeing(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get isChargeing cause CvService not binded.");
        }
        else {
            try {
                return ControllerClient.msCVService.isChargeing(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Decides existence through isServiceExisted, meaning by whether the package is installed, not
     * by whether the service is bound or running.
     */
    public static boolean isControllerServiceExisted(final Context context) {
        boolean exists = ControllerClient.isServiceExisted(context, ControllerClient.CONTROLLER_SERVICE_CLASS_NAME, ControllerClient.CONTROLLER_SERVICE_PACKAGE_NAME);
        Log.d(ControllerClient.TAG, "isServiceExist " + exists);
        return exists;
    }

    /**
     * Returns false when unbound or when the call fails.
     */
    public static boolean isEnbleTrigger() {
        boolean result = false;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not get isEnbleTrigger cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.isEnbleTrigger();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The result is isPackageInstalled for packageName.
     */
    public static boolean isServiceExisted(final Context context, final String className, final String packageName) {
        return ControllerClient.isPackageInstalled(context, packageName);
    }

    /**
     * Register before the connection arrives. bindSuccess is sent only from onServiceConnected, so
     * a callback set afterwards misses the current connection's report. Passing null stops all
     * forwarding.
     */
    public static void registerBindCallback(final BindControllerCallback callback) {
        ControllerClient.bindCallback = callback;
        Log.i(ControllerClient.TAG, "register bind callback");
    }

    /**
     * Returns the service's result, or -1 when unbound or when the call fails.
     */
    public static int resetChannel() {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not  resetChannel cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.resetChannel();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Forwards to resetControllerSensor for index and only logs when unbound.
     */
    public static void resetControllerSensorState(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not reset cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.resetControllerSensor(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes no index. It only logs when unbound.
     */
    public static void resetHeadSensorForController() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not resetHeadSensorForController cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.resetHeadSensorForController();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the call and forwards it; failures are printed only.
     */
    public static void resetStationPower() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not ResetStationPower cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client ResetStationPower");
                ControllerClient.msCVService.resetStationPower();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the service's result for the index and channel pair, or -1 when unbound or failing.
     */
    public static int setAllControllerChannel(final int index, final int channel) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not  setAllControllerChannel cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.setAllControllerChannel(index, channel);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same shape as setAllControllerChannel, calling the service's setControllerChannel instead.
     */
    public static int setControllerChannel(final int index, final int channel) {
        int result = -1;
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not  setControllerChannel cause CvService not binded.");
        }
        else {
            try {
                result = ControllerClient.msCVService.setControllerChannel(index, channel);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Logs the index and forwards the shutdown request.
     */
    public static void setControllerShutdown(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not setControllerShutdown cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client setControllerShutdown(" + index + ")");
                ControllerClient.msCVService.setControllerShutdown(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the service's setControllerUnbind for index. This call does not touch this client's
     * own binding, which unbindControllerService ends.
     */
    public static void setControllerUnbind(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not setControllerUnbind cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client setControllerUnbind(" + index + ")");
                ControllerClient.msCVService.setControllerUnbind(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the stored name, including the empty string set at class load.
     */
    public static void setGameObjectCallback(final String objectName) {
        ControllerClient.unityObjectName = objectName;
        Log.d(ControllerClient.TAG, "unityObjectName = " + ControllerClient.unityObjectName);
    }

    /**
     * Does nothing, not even a log, when unbound, unlike most setters here.
     */
    public static void setIsEnbleHomeKey(final boolean enable) {
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                ControllerClient.msCVService.setIsEnbleHomeKey(enable);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the main controller through setMainControllerSerialNum; getMainControllerIndex reads
     * it back.
     */
    public static void setMainController(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not setMainController cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.setMainControllerSerialNum(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the call and passes frequency on unchanged.
     */
    public static void setRFFixedFrequency(final int frequency) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not setRFFixedFrequency cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client setRFFixedFrequency");
                ControllerClient.msCVService.setRFFixedFrequency(frequency);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the call and forwards the restart request.
     */
    public static void setStationRestart() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not setStationRestart cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client setStationRestart");
                ControllerClient.msCVService.setStationRestart();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Catches any Exception, not only RemoteException, and logs when unbound.
     */
    public static void setUnityVersion(final String version) {
        if(ControllerClient.msCVService != null && ControllerClient.isBound) {
            try {
                ControllerClient.msCVService.setUnityVersion(version);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Log.d(ControllerClient.TAG, "Can not setUnityVersion cause CvService not binded.");
        }
    }

    /**
     * Starts the packet loss measurement for index; stopBlePacketLossRate ends it.
     */
    public static void startBlePacketLossRate(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startBlePacketLossRate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startBlePacketLossRate(" + index + ")");
                ControllerClient.msCVService.startBlePacketLossRate(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs index and type but not path, then passes all three to the service.
     */
    public static void startCV2ControllerOtaUpdate(final int index, final int type, final String path) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startCV2ControllerOtaUpdate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startCV2ControllerOtaUpdate(" + index + "," + type + ")");
                ControllerClient.msCVService.startCV2ControllerOtaUpdate(index, type, path);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to the service's startPairingMode for index; stopCV2PairingMode is the matching
     * stop.
     */
    public static void startCV2PairingMode(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startParingMode cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startParingMode");
                ControllerClient.msCVService.startPairingMode(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes path to the service and logs only the call name.
     */
    public static void startCV2StationOtaUpdate(final String path) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startCV2StationOtaUpdate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startCV2StationOtaUpdate");
                ControllerClient.msCVService.startCV2StationOtaUpdate(path);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a firmware update for index and type without a path, unlike
     * startCV2ControllerOtaUpdate.
     */
    public static void startControllerOtaUpdate(final int index, final int type) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startControllerOtaUpdate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startControllerOtaUpdate(" + index + "," + type + ")");
                ControllerClient.msCVService.startControllerOtaUpdate(index, type);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes mode and type unchanged to startCVControllerThread; stopControllerThread takes the
     * same pair.
     */
    public static void startControllerThread(final int mode, final int type) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startControllerThread cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startControllerThread(" + mode + "," + type + ")");
                ControllerClient.msCVService.startCVControllerThread(mode, type);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the home screen through mContext. bindControllerService or unbindControllerService
     * must have stored a context first; otherwise mContext is null and startActivity throws a
     * NullPointerException.
     */
    public static void startLauncher() {
        Log.d(ControllerClient.TAG, ">>>>>>>>>>>>>>>>>>>>>Launcher will be launched.");
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is required when mContext is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The copy constructor duplicates the action, category and flags, and the extra goes on
        // the copy. Only the copy is started.
        Intent homeIntent = new Intent(intent);
        homeIntent.putExtra(ControllerClient.EXTRA_FROM_HOME_KEY, true);
        ControllerClient.mContext.startActivity(homeIntent);
    }

    public static void startStationOtaUpdate() {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not startStationOtaUpdate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client startStationOtaUpdate");
                ControllerClient.msCVService.startStationOtaUpdate();
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopBlePacketLossRate(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not stopBlePacketLossRate cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client stopBlePacketLossRate(" + index + ")");
                ControllerClient.msCVService.stopBlePacketLossRate(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopCV2PairingMode(final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not stopParingMode cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client stopParingMode");
                ControllerClient.msCVService.stopPairingMode(index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static void stopControllerThread(final int mode, final int type) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not stopControllerThread cause CvService not binded.");
        }
        else {
            try {
                Log.d(ControllerClient.TAG, "call client stopControllerThread(" + mode + "," + type + ")");
                ControllerClient.msCVService.stopCVControllerThread(mode, type);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses context only while audioManager is still null, and prints a log when the service lookup
     * returns null.
     */
    public static void turnDownVolume(final Context context) {
        if(ControllerClient.audioManager == null) {
            Log.d(ControllerClient.TAG, " AudioManager is null and init it");
            ControllerClient.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if(ControllerClient.audioManager != null) {
            Log.d(ControllerClient.TAG, " Volume Down ");
            // Each call lowers media volume by one step with a sound.
            ControllerClient.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        }
        else {
            Log.d(ControllerClient.TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Raises the media stream by one step with a sound, reusing the cached manager after the first
     * call.
     */
    public static void turnUpVolume(final Context context) {
        if(ControllerClient.audioManager == null) {
            Log.d(ControllerClient.TAG, " AudioManager is null and init it");
            ControllerClient.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        if(ControllerClient.audioManager != null) {
            Log.d(ControllerClient.TAG, " Volume Up ");
            ControllerClient.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }
        else {
            Log.d(ControllerClient.TAG, "  AudioManager is NULL.");
        }
    }

    /**
     * Unbinds only when bindRequested is set, so repeated calls after the first only log. Pass the
     * context used to bind: Android keeps the registration per context, and unbindService rejects
     * an unknown connection with an IllegalArgumentException.
     */
    public static void unbindControllerService(final Context context) {
        ControllerClient.mContext = context;
        String message;
        if(ControllerClient.bindRequested) {
            // onServiceDisconnected is not called for an explicit unbind, so msCVService stays set
            // and unbindSuccess is not sent. Clearing isBound below is what makes the guards
            // refuse further calls.
            context.unbindService(ControllerClient.serviceConnection);
            ControllerClient.bindRequested = false;
            ControllerClient.isBound = false;
            message = "unBind CVControllerAIDLService.";
        }
        else {
            message = "CVControllerAIDLService already unbinded.";
        }

        Log.d(ControllerClient.TAG, message);
    }

    /**
     * Logs before the binding check, so the first log line appears even when nothing is sent.
     */
    public static void vibrateCV2ControllerStrength(final float strength, final int deviceIndex, final int pulseInterval) {
        Log.i(ControllerClient.TAG, "vibrateCV2ControllerStrength called success");
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not vibrateCV2ControllerStrength cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.vibrateCV2ControllerStrength(strength, deviceIndex, pulseInterval);
                Log.i(ControllerClient.TAG, "vibrateCV2ControllerStrength ++++");
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes an int strength, where the CV2 variant takes a float with a pulse interval; failures
     * are printed only.
     */
    public static void vibrateControllerStrength(final int strength, final int index) {
        if(ControllerClient.msCVService == null || !ControllerClient.isBound) {
            Log.d(ControllerClient.TAG, "Can not vibrateControllerStrength cause CvService not binded.");
        }
        else {
            try {
                ControllerClient.msCVService.vibrateControllerStrength(strength, index);
            }
            catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
