/*
 * Robolectric tests of MainActivity's launch decision, each through a helper that resets the flag,
 * sets whether a flash exists and checks that the activity finishes at once. Tests cover the
 * camera toast with no flash, the service start with a flash, and the service toast when a context
 * shadow makes startService throw.
 */
package com.gmail.shakura.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/** Launches MainActivity with the light off, as a launcher tap would; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Activity launch(boolean hasFlash) {
        LightOnService.isFlashOn = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hasFlash);
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The activity finishes during create in every case, so it never stays on screen.
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void withoutFlashToastsAndStartsNothing() {
        Activity activity = launch(false);
        assertEquals(MainActivity.FAIL_TOAST_CAMERA, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void withFlashStartsLightOnService() {
        // The intent's component names the service class that was asked to start.
        Intent started = shadowOf(launch(true)).getNextStartedService();
        assertEquals(LightOnService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * ContextImpl is a hidden class, so it is named by string and marked as not in the SDK.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class RefusingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // A SecurityException here is what the activity must catch to show its service toast.
            throw new SecurityException("refused");
        }
    }

    @Test
    @Config(shadows = RefusingContext.class)
    public void refusedServiceToasts() {
        launch(true);
        assertEquals(MainActivity.FAIL_TOAST_SERVICE, ShadowToast.getTextOfLatestToast());
    }
}
