/*
 * Overlays a small status badge on an activity's window that opens BackupActivity when tapped. A
 * main-thread tick re-reads preferences and BackupEngineV3.isRunning every 1.5 seconds. The badge
 * shows while a run is active or when the last phase needs attention, and hides otherwise.
 */
package de.jaltaro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class BackupBanner {
    public static void install(Activity activity) {
        BackupState.reconcile(activity);
        // The decor view is cast to FrameLayout so the badge floats above the activity's own
        // content.
        FrameLayout root = (FrameLayout) activity.getWindow().getDecorView();
        TextView badge = new TextView(activity); float density = activity.getResources().getDisplayMetrics().density;
        badge.setTextSize(12); badge.setTextColor(0xFFEDF4FF); badge.setPadding((int)(12*density), (int)(9*density), (int)(12*density), (int)(9*density));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xEE193A48); bg.setCornerRadius(18*density); badge.setBackground(bg); badge.setElevation(8*density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The 115dp bottom margin keeps the badge above the lowest part of the screen, and the
        // side margins keep it off the edges.
        lp.bottomMargin = (int)(115*density); lp.leftMargin = lp.rightMargin = (int)(16*density); root.addView(badge, lp);
        badge.setOnClickListener(v -> activity.startActivity(new Intent(activity, BackupActivity.class)));
        Handler handler = new Handler(Looper.getMainLooper());
        // Once the activity is destroyed the tick returns without reposting, which ends the loop.
        Runnable tick = new Runnable() { public void run() { if (activity.isDestroyed()) return;
            SharedPreferences prefs = BackupConfig.prefs(activity); boolean running = BackupEngineV3.isRunning();
            // Only the partial, failed and interrupted phases count as needing attention; any
            // other or missing phase hides the badge when idle.
            String phase = prefs.getString("phase_v4", ""); boolean attention = phase.equals("partial") || phase.equals("failed") || phase.equals("interrupted");
            badge.setVisibility(running || attention ? View.VISIBLE : View.GONE);
            badge.setText(running ? "↑ Sicherung läuft · " + prefs.getInt("uploaded_v4", 0) + " gesichert  ›" : "! Sicherung prüfen  ›");
            handler.postDelayed(this, 1500); } };
        // Detaching the badge removes the pending tick, so no further updates target a view that
        // has left the window.
        badge.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) {} public void onViewDetachedFromWindow(View v) { handler.removeCallbacks(tick); } });
        handler.post(tick);
    }
}
