/*
 * Keeps the progress of a backup run in shared preferences so the UI can read it outside the
 * engine. A run starts with begin, which zeroes every counter and sets running_v3. Phase,
 * progress, byte and error updates follow while it runs, and finished stores the outcome.
 * reconcile turns a running flag left behind by a stopped engine into an interrupted phase.
 * constraints and headline read the same preferences to explain waiting and to title the screen.
 */
package de.jaltaro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackupState {
    static SharedPreferences prefs(Context c) { return BackupConfig.prefs(c); }
    static void begin(Context c) {
        // The per-file byte counters and the error list are reset along with the counts, so a new
        // run never shows numbers from the previous one.
        SharedPreferences.Editor ed = prefs(c).edit()
                .putBoolean("running_v3", true)
                .putString("phase_v4", "running")
                .putLong("started_v4", System.currentTimeMillis())
                .putInt("uploaded_v4", 0)
                .putInt("skipped_v4", 0)
                .putInt("failed_v4", 0)
                .putLong("file_bytes_v4", 0)
                .putLong("file_total_v4", 0);
        ed.putString("errors_v4", "[]").apply();
    }
    static void phase(Context c, String p, String message) {
        prefs(c).edit().putString("phase_v4", p)
                .putString("status_v2", message).apply();
    }
    static void progress(Context c, String message, int uploaded, int skipped, int failed) {
        prefs(c).edit().putString("status_v2", message)
                .putInt("uploaded_v4", uploaded)
                .putInt("skipped_v4", skipped)
                .putInt("failed_v4", failed).apply();
    }
    static void bytes(Context c, long current, long total) {
        prefs(c).edit().putLong("file_bytes_v4", current)
                .putLong("file_total_v4", total).apply();
    }
    static void finished(Context c, boolean success) {
        // finished writes only the phase and, on success, the success time; running_v3 is left for
        // reconcile to clear.
        SharedPreferences.Editor ed = prefs(c).edit()
                .putString("phase_v4", success ? "success" : "partial");
        if (success) ed.putLong("last_success_v4", System.currentTimeMillis());
        ed.apply();
    }
    static void error(Context c, String path, String reason) {
        try {
            JSONArray array = new JSONArray(prefs(c).getString("errors_v4", "[]"));
            // At most 100 errors are stored; later ones are dropped, but the list is still written
            // back unchanged.
            if (array.length() < 100) array.put(new JSONObject().put("path", path).put("reason", reason));
            prefs(c).edit().putString("errors_v4", array.toString()).apply();
        } catch (JSONException ignored) {}
    }
    static void reconcile(Context c) {
        // Runs only when the flag says a run is active but BackupEngineV3 reports none, for
        // example after the process was killed in the middle of a run.
        if (prefs(c).getBoolean("running_v3", false) && !BackupEngineV3.isRunning()) {
            prefs(c).edit().putBoolean("running_v3", false).apply();
            phase(c, "interrupted", "Vorherige Sicherung unterbrochen. Bereits bestätigte Dateien bleiben gesichert.");
        }
    }
    /**
     * Returns the first reason to wait, or null when a backup may run. Wi-Fi-only defaults to on
     * and charging-only defaults to off, so a metered connection waits unless the user turned
     * wifi_only_v2 off.
     */
    static String constraints(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return "Wartet auf Internetverbindung.";
        if (prefs(c).getBoolean("wifi_only_v2", true) && cm.isActiveNetworkMetered())
            return "Wartet auf WLAN / ungemessene Verbindung.";
        BatteryManager battery = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
        if (prefs(c).getBoolean("charging_only_v2", false) && (battery == null || !battery.isCharging()))
            return "Wartet auf Ladekabel.";
        return null;
    }
    static String headline(Context c) {
        // The live engine state comes before the stored phase. A stored "running" with no engine
        // falls through to the default title until reconcile marks the run interrupted.
        if (BackupEngineV3.isRunning()) return "Sicherung läuft";
        String phase = prefs(c).getString("phase_v4", "idle");
        if (phase.equals("success")) return "Alles gesichert";
        if (phase.equals("partial")) return "Sicherung unvollständig";
        if (phase.equals("failed")) return "Sicherung fehlgeschlagen";
        if (phase.equals("cancelled") || phase.equals("interrupted")) return "Sicherung unterbrochen";
        if (phase.equals("waiting")) return "Sicherung wartet";
        return "Deine Handy-Sicherung";
    }
}
