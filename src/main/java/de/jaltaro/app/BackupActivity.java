/*
 * Builds the backup screen entirely in code: a status card, the list of chosen document-tree
 * folders, schedule switches with an interval picker, and a safety note. Every settings change is
 * written to BackupConfig.prefs and then followed by BackupScheduler.apply, so the schedule
 * follows the stored values. Progress, counts, phase and errors are only read here: refresh
 * renders them from preference keys such as uploaded_v4 and errors_v4 together with
 * BackupEngineV3.isRunning. A self-reposting runnable calls refresh once per second, and only
 * between onResume and onPause.
 */
package de.jaltaro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class BackupActivity extends Activity {
    /**
     * Opaque ARGB colours shared by every view built below.
     */
    private static final int BG = 0xFF0B1220, CARD = 0xFF172337, INK = 0xFFEDF4FF, MUTED = 0xFFA8BAD0, TEAL = 0xFF5CE0C4;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView title, status, counts, last; private ProgressBar progress; private LinearLayout folders; private Button start, cancel, errors; private TextView plan;
    /**
     * Reposts itself after each refresh, so once posted it keeps running until onPause removes it.
     */
    private final Runnable poll = new Runnable() { public void run() { refresh(); handler.postDelayed(this, 1000); } };

    /**
     * State is reconciled before the views are built, and the scheduler is applied afterwards,
     * each time the screen is created.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); BackupState.reconcile(this); build(); BackupScheduler.apply(this); }
    /**
     * The folder rows are rebuilt from storage on every resume, and polling starts at once instead
     * of after the first second.
     */
    @Override public void onResume() { super.onResume(); rebuildFolders(); handler.post(poll); }
    /**
     * Removing the pending runnable is what stops the once-per-second loop; without it, refresh
     * would keep firing while the screen is hidden.
     */
    @Override public void onPause() { handler.removeCallbacks(poll); super.onPause(); }

    private void build() {
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BG);
        LinearLayout root = column(); root.setPadding(dp(20), dp(18), dp(20), dp(32)); scroll.addView(root);
        // Pads the scroll view by the system bar insets so content stays clear of the status and
        // navigation bars; the insets are returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        Button back = button("‹  Zurück zu Dateien", false); back.setOnClickListener(v -> finish()); root.addView(back);
        root.addView(text("Deine Sicherung", 29, INK, true));
        root.addView(text("Fotos und Dateien. Automatisch an einem sicheren Ort.", 15, MUTED, false));

        LinearLayout main = card(root);
        title = text("Bereit", 23, INK, true); main.addView(title);
        status = text("", 14, MUTED, false); main.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setProgressTintList(ColorStateList.valueOf(TEAL)); main.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
        counts = text("", 14, TEAL, true); main.addView(counts);
        last = text("", 12, MUTED, false); main.addView(last);
        // The notification request is asynchronous, so the run starts without waiting for the
        // answer. Any exception from starting is stored as phase "failed" with its message, and
        // refresh runs in both cases.
        start = button("Jetzt sichern", true); start.setOnClickListener(v -> { try { requestNotifications(); BackupScheduler.startNow(this); } catch (Exception e) { BackupState.phase(this, "failed", "Start nicht möglich: " + e.getMessage()); } refresh(); }); main.addView(start, space());
        // This text is only shown locally; the next refresh replaces it with the stored status_v2
        // text within about a second.
        cancel = button("Laufende Sicherung abbrechen", false); cancel.setOnClickListener(v -> { BackupScheduler.cancelCurrent(this); status.setText("Abbruch angefordert – laufender Datenblock wird beendet."); }); main.addView(cancel, space());
        errors = button("Fehler ansehen", false); errors.setOnClickListener(v -> showErrors()); main.addView(errors, space());

        LinearLayout source = card(root);
        source.addView(text("Was wird gesichert?", 19, INK, true));
        source.addView(text("Wähle die Ordner, die Dateihafen sichern darf. Deine bisherige Auswahl bleibt erhalten.", 13, MUTED, false));
        folders = column(); source.addView(folders);
        // Opens the system folder picker asking for read, persistable and prefix grants; the
        // chosen tree comes back in onActivityResult under request code 8202.
        Button add = button("＋ Ordner hinzufügen", false); add.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), 8202)); source.addView(add, space());
        source.addView(text("Ziel: Handy-Backup / dieses Gerät / Ordner. Das Entfernen einer Auswahl löscht keine gesicherten Dateien.", 12, MUTED, false));

        LinearLayout schedule = card(root);
        schedule.addView(text("Automatisch sichern", 19, INK, true));
        option(schedule, "Neue und geänderte Dateien regelmäßig sichern", "automatic_v2", true);
        // Parallel arrays: spinner position i stores minutes[i], for example position 2 stores
        // 360.
        String[] labels = {"Alle 15 Minuten", "Stündlich", "Alle 6 Stunden", "Täglich"}; int[] minutes = {15, 60, 360, 1440};
        Spinner interval = new Spinner(this);
        // Only the closed spinner view is recoloured to INK; dropdown rows keep the default style.
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels) {
            @Override public View getView(int p, View c, ViewGroup parent) { TextView row = (TextView) super.getView(p, c, parent); row.setTextColor(INK); return row; }
        };
        intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        interval.setAdapter(intervalAdapter);
        int current = BackupConfig.prefs(this).getInt("interval_minutes_v2", 60);
        // If the stored value is none of the four, for example 30, no selection is made and the
        // spinner stays on position 0.
        for (int i = 0; i < 4; i++) if (minutes[i] == current) interval.setSelection(i);
        // Comparing first means the selection callback fired for the value already stored neither
        // rewrites the preference nor reapplies the schedule.
        interval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View v, int position, long id) { if (BackupConfig.prefs(BackupActivity.this).getInt("interval_minutes_v2", 60) != minutes[position]) { BackupConfig.prefs(BackupActivity.this).edit().putInt("interval_minutes_v2", minutes[position]).apply(); BackupScheduler.apply(BackupActivity.this); } } public void onNothingSelected(AdapterView<?> parent) {} });
        schedule.addView(interval, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        option(schedule, "Nur WLAN / ungemessene Verbindung", "wifi_only_v2", true);
        option(schedule, "Nur am Ladekabel", "charging_only_v2", false);
        plan = text("", 13, MUTED, false); schedule.addView(plan);
        schedule.addView(text("Diese Bedingungen gelten auch für „Jetzt sichern“. Android kann automatische Läufe verzögern. Bei ausgeschalteter Automatik startet keine regelmäßige Sicherung.", 12, MUTED, false));
        Button notifications = button("Benachrichtigungen aktivieren", false); notifications.setOnClickListener(v -> requestNotifications()); schedule.addView(notifications, space());

        LinearLayout safety = card(root);
        safety.addView(text("Deine Dateien bleiben erhalten", 18, INK, true));
        safety.addView(text("Gesicherte Dateien findest du unter „Dateien → Handy-Backup“. Änderungen werden erst nach bestätigtem Upload übernommen. Ein Abbruch löscht keine bereits gesicherten Dateien. Messenger-Medien lassen sich als freigegebene Ordner sichern; interne Chatdaten sind damit nicht gesichert.", 13, MUTED, false));
        setContentView(scroll); scroll.requestApplyInsets();
    }

    /**
     * Binds a Switch to one boolean preference, using fallback when the key is absent. Each change
     * saves the value, reapplies the scheduler and refreshes the view. Turning automatic_v2 on
     * also clears paused_v2, which is the resume path the plan text describes.
     */
    private void option(LinearLayout parent, String label, String key, boolean fallback) {
        Switch control = new Switch(this); control.setText(label); control.setTextColor(INK); control.setTextSize(14); control.setPadding(0, dp(10), 0, dp(10)); control.setChecked(BackupConfig.prefs(this).getBoolean(key, fallback));
        control.setOnCheckedChangeListener((button, checked) -> { SharedPreferences.Editor editor = BackupConfig.prefs(this).edit().putBoolean(key, checked); if (key.equals("automatic_v2") && checked) editor.putBoolean("paused_v2", false); editor.apply(); BackupScheduler.apply(this); refresh(); });
        parent.addView(control, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Rebuilds all rows from scratch from BackupConfig.load; an empty list shows a placeholder
     * line instead.
     */
    private void rebuildFolders() {
        folders.removeAllViews(); List<BackupConfig.Source> sources = BackupConfig.load(this);
        if (sources.isEmpty()) folders.addView(text("Noch kein Ordner ausgewählt.", 14, MUTED, false));
        for (BackupConfig.Source source : sources) {
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox check = new CheckBox(this); check.setText(source.name + "\n" + source.path); check.setTextColor(INK); check.setTextSize(14); check.setButtonTintList(ColorStateList.valueOf(TEAL)); check.setChecked(source.enabled);
            // Reloads the stored list and matches by key() instead of editing the captured object,
            // so the save writes current data. Every entry sharing that key is toggled, and the
            // rows are not rebuilt.
            check.setOnCheckedChangeListener((button, enabled) -> { List<BackupConfig.Source> all = BackupConfig.load(this); for (BackupConfig.Source one : all) if (one.key().equals(source.key())) one.enabled = enabled; BackupConfig.save(this, all); BackupScheduler.apply(this); });
            row.addView(check, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            Button remove = button("Entfernen", false); remove.setTextSize(11);
            // After confirmation, every entry with this key is removed. The loop walks backwards
            // so removing by index does not skip the next element. The rows are then rebuilt
            // because this one is gone.
            remove.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Ordner aus Auswahl entfernen?").setMessage("Die gesicherten Dateien bleiben erhalten.").setNegativeButton("Behalten", null).setPositiveButton("Entfernen", (d, w) -> { List<BackupConfig.Source> all = BackupConfig.load(this); for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).key().equals(source.key())) all.remove(i); BackupConfig.save(this, all); BackupScheduler.apply(this); rebuildFolders(); }).show());
            row.addView(remove, new LinearLayout.LayoutParams(dp(94), dp(48)));
            folders.addView(row);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker and a result without a URI.
        if (request != 8202 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        try {
            // A persistable read grant keeps access to the tree after restarts. If it cannot be
            // taken, the exception falls through to the dialog below and nothing is saved.
            getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String id = BackupConfig.treeId(tree); String path = BackupConfig.resolveName(this, tree);
            // The resolved name fills both the name and path fields, and the new source starts
            // enabled; mergeDiscovered combines it with the stored list.
            BackupConfig.mergeDiscovered(this, Collections.singletonList(new BackupConfig.Source(tree.toString(), id, path, path, true)));
            BackupScheduler.apply(this); rebuildFolders();
        } catch (Exception e) { new AlertDialog.Builder(this).setTitle("Ordner nicht freigegeben").setMessage("Bitte den Ordner erneut auswählen. " + e.getMessage()).setPositiveButton("OK", null).show(); }
    }

    private void refresh() {
        // Guards against a refresh before build has created the views.
        if (title == null) return;
        SharedPreferences prefs = BackupConfig.prefs(this); boolean running = BackupEngineV3.isRunning();
        title.setText(BackupState.headline(this)); status.setText(prefs.getString("status_v2", "Wähle deine Ordner und starte die erste Sicherung."));
        // For example, uploaded 12, skipped 30 and failed 2 shows "12 gesichert · 30 unverändert ·
        // 2 Fehler" in orange; with zero failures the text stays teal.
        int failed = prefs.getInt("failed_v4", 0); counts.setText(prefs.getInt("uploaded_v4", 0) + " gesichert   ·   " + prefs.getInt("skipped_v4", 0) + " unverändert   ·   " + failed + " Fehler"); counts.setTextColor(failed > 0 ? 0xFFFFC078 : TEAL);
        // Zero is the default, so a missing key reads as "no confirmed successful run".
        long lastSuccess = prefs.getLong("last_success_v4", 0); last.setText(lastSuccess == 0 ? "Noch kein vollständig erfolgreicher Lauf bestätigt." : "Letzte vollständige Sicherung: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSuccess)));
        // The bar is shown only while running, and it is indeterminate when the current file size
        // is unknown (0 or less).
        long currentTotal = prefs.getLong("file_total_v4", 0), currentBytes = prefs.getLong("file_bytes_v4", 0); progress.setVisibility(running ? View.VISIBLE : View.GONE); progress.setIndeterminate(currentTotal <= 0);
        // The division is done in double, so bytes*100 cannot overflow a long. For example,
        // 2,500,000 of 10,000,000 bytes gives 25 %, and any overshoot is capped at 100.
        if (running && currentTotal > 0) status.append("\nAktuelle Datei: " + (int) Math.min(100, currentBytes * 100.0 / currentTotal) + " %");
        // A maximum of 1000 gives per-mille steps: the same 2.5 of 10 million bytes sets 250. When
        // the total is 0 the bar's value is left unchanged.
        if (currentTotal > 0) { progress.setMax(1000); progress.setProgress((int) Math.min(1000, currentBytes * 1000.0 / currentTotal)); }
        // Start is disabled and dimmed while running, and after failures its label switches to the
        // recheck wording.
        start.setEnabled(!running); start.setAlpha(running ? 0.45f : 1f); start.setText(running ? "Sicherung läuft …" : failed > 0 ? "Erneut prüfen und sichern" : "Jetzt sichern"); cancel.setVisibility(running ? View.VISIBLE : View.GONE);
        // The errors button appears only when the stored string differs from exactly "[]".
        errors.setVisibility(!prefs.getString("errors_v4", "[]").equals("[]") ? View.VISIBLE : View.GONE);
        // Priority order: automatic off, then paused, then a non-null constraints message from
        // BackupState, and otherwise the ready text.
        boolean auto = prefs.getBoolean("automatic_v2", true), paused = prefs.getBoolean("paused_v2", false); String constraints = BackupState.constraints(this); plan.setText(!auto ? "Automatik ausgeschaltet" : paused ? "Automatik pausiert – zum Fortsetzen aus- und einschalten." : constraints != null ? constraints : "Automatik bereit. Nächster Lauf nach Android-Zeitplanung.");
    }

    /**
     * Lists the path and reason of each stored error object. When 100 or more are stored, a note
     * says only the first 100 are shown. If the JSON cannot be parsed, a fallback line is shown
     * instead.
     */
    private void showErrors() { StringBuilder out = new StringBuilder(); try { JSONArray array = new JSONArray(BackupConfig.prefs(this).getString("errors_v4", "[]")); for (int i = 0; i < array.length(); i++) { JSONObject e = array.getJSONObject(i); out.append(e.optString("path")).append("\n").append(e.optString("reason")).append("\n\n"); } if (array.length() >= 100) out.append("Es werden die ersten 100 Fehler angezeigt."); } catch (JSONException e) { out.append("Fehlerliste nicht lesbar."); } new AlertDialog.Builder(this).setTitle("Nicht gesicherte Dateien / Ordner").setMessage(out.toString()).setPositiveButton("Schließen", null).show(); }
    /**
     * The runtime permission exists only from API 33, and the request is made only when it is not
     * yet granted.
     */
    private void requestNotifications() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8203); }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    /**
     * Creates a padded vertical section with a rounded CARD background, adds it to parent with an
     * 18dp top gap and returns it for filling.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout c = column(); c.setPadding(dp(18), dp(18), dp(18), dp(18)); GradientDrawable bg = new GradientDrawable(); bg.setColor(CARD); bg.setCornerRadius(dp(22)); c.setBackground(bg); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(18); parent.addView(c, lp); return c; }
    private TextView text(String value, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(9)); if (bold) t.setTypeface(null, Typeface.BOLD); return t; }
    /**
     * Primary buttons are teal-filled with dark text; the others are transparent with a 1dp
     * outline and teal text. All have a 48dp minimum height.
     */
    private Button button(String value, boolean primary) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(primary ? BG : TEAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(primary ? TEAL : Color.TRANSPARENT); bg.setCornerRadius(dp(14)); if (!primary) bg.setStroke(dp(1), 0xFF35485D); b.setBackground(bg); b.setPadding(dp(12), dp(6), dp(12), dp(6)); b.setMinHeight(dp(48)); return b; }
    private LinearLayout.LayoutParams space() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); lp.topMargin = dp(10); return lp; }
    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(20) returns 55.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
