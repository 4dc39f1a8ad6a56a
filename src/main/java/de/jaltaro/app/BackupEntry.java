/*
 * Opens the backup screen from whichever activity last registered through onHostCreated. It holds
 * that activity weakly so it is never kept alive here. open does nothing before registration, once
 * the activity is finishing, or after it has been collected, and shows a toast if the launch
 * throws.
 */
package de.jaltaro.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public final class BackupEntry {
    private static WeakReference<Activity> host = new WeakReference<>(null);

    private BackupEntry() {}

    public static void onHostCreated(Activity activity) { host = new WeakReference<>(activity); }

    public static void open() {
        Activity activity = host.get();
        if (activity == null || activity.isFinishing()) return;
        try {
            activity.startActivity(new Intent(activity, BackupActivity.class));
        } catch (Throwable failure) {
            Toast.makeText(activity, "Die Sicherungsverwaltung konnte nicht geöffnet werden.",
                Toast.LENGTH_LONG).show();
        }
    }
}
