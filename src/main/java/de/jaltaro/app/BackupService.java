/*
 * Foreground service that runs a manual backup on one worker thread and receives engine updates as
 * Listener through onStatus. A single notification id is used for the preparing, progress and
 * final messages, so each replaces the previous one. The notification's cancel button sends
 * ACTION_CANCEL back to this service, which sets the shared cancel flag and interrupts the worker.
 * A system timeout does the same and also records an interrupted phase.
 */
package de.jaltaro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public final class BackupService extends Service implements BackupEngineV3.Listener {
    static final String ACTION_START = "de.jaltaro.app.action.BACKUP_START";
    static final String ACTION_CANCEL = "de.jaltaro.app.action.BACKUP_CANCEL";
    private static final int ID = 8201;
    private volatile Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel("jaltaro_backup", "Dateihafen Sicherung",
                NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent in, int flags, int start) {
        // With no worker thread there is nothing to stop, so the service ends itself at once.
        if (in != null && ACTION_CANCEL.equals(in.getAction())) {
            BackupConfig.prefs(this).edit().putBoolean(BackupConfig.CANCEL, true).apply();
            if (worker != null) worker.interrupt(); else stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while the worker is alive is ignored; START_NOT_STICKY means a killed
        // service is not recreated by the system.
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;
        // Called before the thread starts, since a service started with startForegroundService
        // must enter the foreground promptly.
        startForeground(ID, notification("Wird vorbereitet …", true));
        worker = new Thread(() -> {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "Dateihafen:Backup");
            try {
                // The wake lock is held for at most 30 minutes.
                lock.acquire(30 * 60_000L);
                BackupEngineV3.run(this, this);
            } finally {
                // The wake lock may already have expired after 30 minutes, and releasing a lock
                // that is not held throws, so the check is needed.
                if (lock.isHeld()) lock.release();
                // The ongoing notification is removed first, then replaced by a final one showing
                // the stored status text, with a default when none exists.
                stopForeground(STOP_FOREGROUND_REMOVE);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID,
                    notification(BackupConfig.prefs(this).getString(BackupConfig.STATUS,
                        "Sicherung beendet."), false));
                stopSelf();
            }
        }, "Dateihafen-Backup");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override public void onStatus(String text, boolean ongoing) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID,
            notification(text, ongoing));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // Called when Android ends the foreground service because of its time limit.
    @Override public void onTimeout(int startId, int flags) {
        // Same steps as the cancel action, plus an interrupted phase so the reason is visible
        // afterwards.
        BackupConfig.prefs(this).edit().putBoolean(BackupConfig.CANCEL, true).apply();
        if (worker != null) worker.interrupt();
        BackupState.phase(this, "interrupted",
            "Android hat die Hintergrundzeit begrenzt. Bitte später fortsetzen.");
        stopSelf();
    }

    private Notification notification(String text, boolean ongoing) {
        // Request codes 0 and 1 keep the open and cancel intents distinct; FLAG_IMMUTABLE is
        // required for pending intents on recent Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, BackupActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, "jaltaro_backup")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(ongoing ? "Dateihafen • Sicherung läuft" : BackupState.headline(this))
            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(ongoing).setAutoCancel(!ongoing);
        // Only the running state gets an indeterminate progress bar and a cancel button; the final
        // notification can be dismissed by tapping.
        if (ongoing) {
            b.setProgress(0, 0, true).addAction(new Notification.Action.Builder(null, "Abbrechen",
                PendingIntent.getService(this, 1, new Intent(this, BackupService.class)
                    .setAction(ACTION_CANCEL), PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return b.build();
    }
}
