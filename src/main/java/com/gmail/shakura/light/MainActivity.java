/*
 * Acts as a toggle with no screen of its own. Each launch checks for a camera flash, then either
 * starts LightOnService while the torch is off or broadcasts the stop action while it is on, and
 * finishes at once.
 */
package com.gmail.shakura.light;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class MainActivity extends Activity {
    //Constants
    static final String TAG = "MainActivity";

    public static final String FAIL_TOAST_CAMERA = "Device should have a camera flash";
    public static final String FAIL_TOAST_SERVICE = "This device isn't supporting";
    /**
     * Must match the action used by LightOnService's IntentFilter and notification PendingIntent,
     * or stopping would not reach the receiver.
     */
    public static final String STOP_LIGHT_ON_SERVICE = "com.example.flashlight.LIGHT.STOP_LIGHT_ON_SERVICE";
    public static Intent lightOnService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            makeFailToast(FAIL_TOAST_CAMERA);
        } else if (!LightOnService.isFlashOn) {
            startLightOnService();
        } else {
            sendBroadcast(new Intent(STOP_LIGHT_ON_SERVICE));
        }
        // Reached on every branch, so the activity never stays open.
        finish();
    }

    private void startLightOnService() {
        try {
            lightOnService = new Intent(getApplicationContext(), LightOnService.class);
            startService(lightOnService);
        } catch (Exception e) {
            makeFailToast(FAIL_TOAST_SERVICE);
            Log.e(TAG, "couldn't start service", e);
        }
    }

    private void makeFailToast(String failToast) {
        Toast.makeText(MainActivity.this, failToast, Toast.LENGTH_SHORT).show();
        Log.i(TAG, failToast);
    }

}
