/*
 * Entry point for the periodic job that BackupScheduler plans. It skips the job when a run is
 * already active, when backups are paused, or when automatic backup is off. Otherwise it runs the
 * engine without a listener on its own thread and reports the job finished without a reschedule
 * request. onStopJob interrupts that thread, and returning true asks the system to reschedule.
 */
package de.jaltaro.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class BackupJobService extends JobService {
    private volatile Thread worker;
    @Override public boolean onStartJob(JobParameters params) {
        if (BackupEngineV3.isRunning() || BackupConfig.prefs(this).getBoolean(BackupConfig.PAUSED, false)
            || !BackupConfig.prefs(this).getBoolean(BackupConfig.AUTOMATIC, true)) return false;
        // Resets any cancel request left over from an earlier run before the new run starts.
        BackupConfig.prefs(this).edit().putBoolean(BackupConfig.CANCEL, false).apply();
        worker = new Thread(() -> {
            try { BackupEngineV3.run(this, null); }
            finally { jobFinished(params, false); }
        }, "Dateihafen-Autosicherung");
        worker.start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        Thread running = worker;
        if (running != null) running.interrupt();
        return true;
    }
}
