/*
 * Connects the stored settings to Android's job scheduler and to the foreground service. apply
 * plans or cancels one persisted periodic job under a fixed id, so each new schedule replaces the
 * previous one. Every constraint is read at call time, so changes take effect only when apply runs
 * again. startNow starts a manual run, and cancelCurrent only requests a stop through the shared
 * flag.
 */
package de.jaltaro.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

final class BackupScheduler {
    private static final int JOB_ID = 1346585138;

    static void apply(Context ctx) {
        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        boolean enabledSource = false;
        // The |= makes any single enabled source enough to keep the job.
        for (BackupConfig.Source source : BackupConfig.load(ctx)) enabledSource |= source.enabled;
        SharedPreferences prefs = BackupConfig.prefs(ctx);
        // The job is cancelled when no source is enabled, automatic backup is off or backups are
        // paused.
        if (!enabledSource || !prefs.getBoolean(BackupConfig.AUTOMATIC, true)
            || prefs.getBoolean(BackupConfig.PAUSED, false)) {
            scheduler.cancel(JOB_ID);
            return;
        }
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, BackupJobService.class))
            .setRequiredNetworkType(prefs.getBoolean(BackupConfig.WIFI_ONLY, true)
                ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
            .setRequiresCharging(prefs.getBoolean(BackupConfig.CHARGING_ONLY, false))
            .setPersisted(true)
            .setPeriodic(Math.max(15, prefs.getInt(BackupConfig.INTERVAL_MINUTES, 60)) * 60_000L)
            .build();
        // A scheduling failure is recorded as a failed phase instead of throwing.
        if (scheduler.schedule(info) == JobScheduler.RESULT_FAILURE)
            BackupState.phase(ctx, "failed", "Android konnte die automatische Sicherung nicht planen.");
    }

    static void startNow(Context ctx) {
        // Ignored while a run is active; an unmet constraint is recorded as waiting and starts
        // nothing.
        if (BackupEngineV3.isRunning()) return;
        String problem = BackupState.constraints(ctx);
        if (problem != null) { BackupState.phase(ctx, "waiting", problem); return; }
        // A manual start clears both the cancel and the pause flags, so it also resumes paused
        // backups.
        BackupConfig.prefs(ctx).edit().putBoolean(BackupConfig.CANCEL, false)
            .putBoolean(BackupConfig.PAUSED, false).apply();
        ctx.startForegroundService(new Intent(ctx, BackupService.class)
            .setAction(BackupService.ACTION_START));
    }

    static void cancelCurrent(Context ctx) {
        // Only sets the flag; unlike the notification's cancel action it interrupts no thread.
        BackupConfig.prefs(ctx).edit().putBoolean(BackupConfig.CANCEL, true).apply();
    }
}
