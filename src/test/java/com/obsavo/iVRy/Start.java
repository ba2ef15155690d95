/*
 * Starts the app under Robolectric in the order Android uses. It resolves the manifest's launch
 * intent, sets up that activity, and then builds and resumes the activity it started, pausing the
 * launcher before the new one resumes and stopping it after. The test prints the resumed
 * activity's class and the view tree under its content view, indented two spaces per level. main
 * runs the test through JUnitCore, so the Robolectric runner provides the Android environment,
 * prints each failure's trace, and exits with 0 on success or 1 on failure.
 */
package com.obsavo.iVRy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as Android would: the manifest's launcher, then the activity
 * that it starts, resumed. Prints the resumed activity and the views on its screen.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore is needed because the Android environment exists only under
        // RobolectricTestRunner.
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets a shell or build step tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<? extends Activity> launcher = build(launch).setup();

        // getNextStartedActivity takes the intent the launcher started. If the launcher started
        // nothing, this is null and build fails.
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        // Pausing before the new activity resumes, and stopping after, follows Android's order
        // when one activity starts another.
        launcher.pause();
        Activity resumed = build(started).setup().get();
        launcher.stop();

        System.out.println("Resumed: " + resumed.getComponentName().getClassName());
        print(resumed.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        // The class comes from the intent's component name. asSubclass throws ClassCastException
        // if that class is not an Activity.
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent);
    }

    /**
     * Prints in pre-order: each view comes before its children, depth first.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
