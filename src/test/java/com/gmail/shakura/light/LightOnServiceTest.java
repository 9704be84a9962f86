/*
 * Robolectric tests of the torch service, each starting from a setup that clears the static flash
 * flag, reports a camera flash, launches MainActivity and feeds the service intent it queued into
 * a ServiceController. Setup joins the service's worker thread and pulls its camera out by
 * reflection, so tests can check the flash mode, preview state, foreground notification and
 * release. Each stop path ends in a shared check that the service stopped itself, released the
 * camera and cleared the flag.
 */
package com.gmail.shakura.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LightOnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<LightOnService> service;
    private Camera camera;

    /** Launches MainActivity and runs the service it starts until its LightThread is done. */
    @Before
    public void launch() throws InterruptedException {
        // The flag is static and keeps its value between tests; a true value left over would make
        // the launch below stop rather than start, as the second launch in the first test shows.
        LightOnService.isFlashOn = false;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Robolectric.buildActivity(MainActivity.class).create();
        // getNextStartedService removes the intent the activity queued, so the service is built
        // with exactly that intent.
        service = Robolectric.buildService(LightOnService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        Thread lightThread = ReflectionHelpers.getField(service.get(), "lightThread");
        // The five-second cap turns a hung thread into a failed assertion instead of a blocked
        // test run.
        lightThread.join(5000);
        assertFalse(lightThread.isAlive());
        // The camera is read only after the join, once the thread's work is finished.
        camera = ReflectionHelpers.getField(service.get(), "camera");
    }

    /** The shadow camera starts in flash mode auto. */
    private void assertStopped() {
        // Idling runs work posted to the main looper, so a stop requested from the worker thread
        // has taken effect before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying first means the release and preview checks see the state after onDestroy.
        service.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(shadowOf(camera).isPreviewing());
        // Auto rather than torch shows the torch setting was undone before release.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        assertFalse(LightOnService.isFlashOn);
    }

    @Test
    public void lightsTorchThenSecondLaunchStopsIt() {
        assertTrue(LightOnService.isFlashOn);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while the torch is lit.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.ticker), notification.tickerText.toString());
        assertEquals(app.getString(R.string.content_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.content_text), notification.extras.getString(Notification.EXTRA_TEXT));

        // With isFlashOn now true, a second launch queues no new service start, yet the running
        // service still ends up stopped.
        Robolectric.buildActivity(MainActivity.class).create();
        assertNull(shadowOf(app).getNextStartedService());
        assertStopped();
    }

    @Test
    public void tappingNotificationStopsTorch() throws Exception {
        // Sending the notification's PendingIntent reproduces a tap on it.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        assertStopped();
    }

    /**
     * Replaces Camera.open with one that always throws, as when the camera cannot be reached.
     */
    @Implements(Camera.class)
    public static class UnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = UnavailableCamera.class)
    public void unavailableCameraLeavesTorchOff() {
        // The join in setup still finished, so a failed open ends the thread without going to the
        // foreground or setting the flag.
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
        assertFalse(LightOnService.isFlashOn);
        service.destroy();
    }
}
