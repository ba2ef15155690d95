/*
 * Checks that the manifest's launcher is IvryNativeActivity, that it starts IvryVrActivity, and
 * that launching it again while the VR screen runs starts nothing.
 */
package com.obsavo.iVRy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IvryNativeActivityTest {

    @Test
    public void launcherOpensTheVrScreenUnlessItRuns() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest through the package manager, just as a home
        // screen would resolve it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(IvryNativeActivity.class.getName(), launch.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(IvryNativeActivity.class, launch).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IvryVrActivity.class.getName(), started.getComponent().getClassName());

        // setup takes the VR activity to resumed, so IvryVrActivity.isRunning() should hold for
        // the second launch.
        ActivityController<IvryVrActivity> vr = Robolectric.buildActivity(IvryVrActivity.class, started).setup();
        Activity again = Robolectric.buildActivity(IvryNativeActivity.class, launch).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        // The VR activity is destroyed, so the static running state does not carry into other
        // tests.
        vr.pause().stop().destroy();
    }
}
