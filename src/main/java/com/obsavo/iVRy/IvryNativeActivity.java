package com.obsavo.iVRy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher, beneath the VR screen. It opens IvryVrActivity unless that is already running,
 * and is the screen that leaveVrMode comes back to.
 */
public class IvryNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if(!IvryVrActivity.isRunning()) {
            startActivity(new Intent(this, IvryVrActivity.class));
        }
    }
}
