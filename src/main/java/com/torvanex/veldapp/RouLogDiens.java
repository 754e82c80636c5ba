/*
 * Keeps the raw GNSS log running in the background by running as a foreground service with an
 * ongoing, low-importance notification and holding a partial wake lock. Each start command
 * rebuilds the notification and re-enters the foreground, acquiring the wake lock only on the
 * first start; onDestroy releases it.
 */
package com.torvanex.veldapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class RouLogDiens extends Service {
    private static final String KANAAL = "roulog";
    /**
     * Null means no lock is held, so repeated start commands reuse the existing lock instead of
     * acquiring another.
     */
    private PowerManager.WakeLock wakkerSlot;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel kanaal = new NotificationChannel(
                    KANAAL, "Rou GNSS-log",
                    NotificationManager.IMPORTANCE_LOW);
            kanaal.setDescription("Wys terwyl die rou GNSS-log of F9P-verbinding aktief is");
            nm.createNotificationChannel(kanaal);
        }
        Notification.Builder bouer;
        // The channel-based builder only exists from API 26, so older versions use the constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bouer = new Notification.Builder(this, KANAAL);
        } else {
            bouer = new Notification.Builder(this);
        }
        Notification kennisgewing = bouer
                .setContentTitle("Veldapp: rou GNSS-log aktief")
                .setContentText("Moenie die app force-stop nie \u2014 die PPK-log loop.")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
        // From API 29 the foreground service type is passed explicitly as location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // voorgronddiens van tipe LOCATION
            startForeground(1, kennisgewing, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(1, kennisgewing);
        }
        // gedeeltelike wakker-slot hou die CPU aan terwyl die log loop
        if (wakkerSlot == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakkerSlot = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "veldapp:roulog");
            // Without reference counting, the single release in onDestroy frees the lock however
            // often it was acquired; acquire sets no timeout.
            wakkerSlot.setReferenceCounted(false);
            wakkerSlot.acquire();
        }
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakkerSlot != null) {
            // Any release failure is swallowed so cleanup and super.onDestroy still run.
            try {
                wakkerSlot.release();
            } catch (Exception ignoreer) {
            }
            wakkerSlot = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }
}
