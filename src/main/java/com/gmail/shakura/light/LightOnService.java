/*
 * Keeps the camera flash lit as a torch from a started service. onStartCommand registers a
 * receiver for the stop broadcast and starts a worker thread that opens the camera, switches the
 * flash to torch mode and posts an ongoing foreground notification. Stopping the service leads to
 * onDestroy, which unregisters the receiver and interrupts the thread. The overridden interrupt
 * restores the saved flash mode and releases the camera. The static isFlashOn flag is shared with
 * MainActivity, which reads it to decide whether a launch starts or stops the light.
 */
package com.gmail.shakura.light;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class LightOnService extends Service {
    static final String TAG = "LightOnService";
    public static long defScreenOffTimeout;
    public PowerManager.WakeLock wakeLock = null;
    /**
     * Static so MainActivity can read it directly; set true only after torch mode is applied and
     * false only after the camera is released.
     */
    static boolean isFlashOn = false;
    //Camera
    private Camera camera;
    private Camera.Parameters cameraParams;
    /**
     * Flash mode read before switching to torch, so lightOff can put it back.
     */
    private String defFlashMode;
    //Receiver
    private StopReceiver stopReceiver;
    //Threads
    private LightThread lightThread;
    //Notification
    private int mId = 1;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only by startService and the stop
        // broadcast.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start keeps the one receiver and camera that onDestroy releases.
        if (this.lightThread != null) {
            return START_STICKY;
        }

        //Init StopReceiver
        this.stopReceiver = new StopReceiver();
        //IntentFilter - stop light broadcast
        registerReceiver(this.stopReceiver, new IntentFilter(MainActivity.STOP_LIGHT_ON_SERVICE));

        //Start LightThread
        this.lightThread = new LightThread();
        lightThread.start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(this.stopReceiver);
        if (this.lightThread != null) {
            // LightThread overrides interrupt, so this call also turns the torch off and releases
            // the camera, on the thread running onDestroy rather than on LightThread.
            this.lightThread.interrupt();
        }
    }

    private class LightThread extends Thread {
        public void run() {
            super.run();
            // lightOn returns as soon as the torch is set, so the thread ends here while the
            // camera stays open in the service's fields until lightOff.
            lightOn();
        }

        public void interrupt() {
            super.interrupt();
            // Runs whether or not run has finished, on the caller's thread.
            lightOff();
        }
    }

    /**
     * On any RuntimeException, for example the camera being unavailable, the torch stays off,
     * isFlashOn stays false, no foreground notification is posted and the service stops itself.
     */
    private void lightOn() {
        try {
            camera = Camera.open();
            camera.startPreview();
            //Camera parameters takes
            cameraParams = camera.getParameters();
            defFlashMode = cameraParams.getFlashMode();
            //Lets start!
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            isFlashOn = true;
            //Sending notification
            sendNotification();
        } catch (RuntimeException e) {
            Log.e(TAG, "lightOn", e);
            // stopSelf leads to onDestroy and lightOff; with no camera opened, the resulting
            // exception there is caught and logged.
            stopSelf();
        }
    }

    private void sendNotification() {
        // Tapping the notification sends the same stop broadcast MainActivity sends, which
        // StopReceiver turns into stopSelf.
        Intent intent = new Intent(MainActivity.STOP_LIGHT_ON_SERVICE);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setOngoing(true)
                        .setTicker(getString(R.string.ticker))
                        .setContentTitle(getString(R.string.content_title))
                        .setContentText(getString(R.string.content_text))
                        .setContentIntent(pIntent);


        // Uses mId as the notification id and keeps the service in the foreground while the torch
        // is on.
        startForeground(mId, mBuilder.build());
    }

    private void lightOff() {
        try {
            cameraParams.setFlashMode(defFlashMode);
            camera.setParameters(cameraParams);
            camera.stopPreview();
            camera.release();
            // Cleared only if every step above succeeds; on any exception the flag stays true.
            isFlashOn = false;
        } catch (Exception e) {
            Log.e(TAG, "lightOff", e);
        }
    }

    class StopReceiver extends BroadcastReceiver {

        private static final String TAG = "StopReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //Stopping LightOnService
                LightOnService.this.stopSelf();

            } catch (Exception e) {
                Log.e(TAG, "onReceive", e);
            }
        }

    }
}
