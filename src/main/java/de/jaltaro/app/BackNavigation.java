/*
 * Handles a back press on the root screen: when the screen model does not show FILES it is
 * switched back to FILES, and on FILES the task goes to the background only after two presses
 * within two seconds. The press time is kept in one static field shared by all callers.
 */
package de.jaltaro.app;

import android.app.Activity;
import android.widget.Toast;

public final class BackNavigation {
    private static long lastRootBack;
    private BackNavigation() {}

    public static void handleRootBack(Object activityObject, Object screenModel) {
        // Reflection failures are swallowed so a back press never crashes the app.
        if (!(activityObject instanceof Activity)) return;
        Activity activity = (Activity) activityObject;
        try {
            // getValue and setValue are looked up by reflection; a null screenModel or a missing
            // enum constant throws and leads to the two-press check.
            Object value = screenModel.getClass().getMethod("getValue").invoke(screenModel);
            String current = value == null ? "" : value.toString();
            if (!"FILES".equals(current)) {
                Class<?> screenClass = Class.forName("de.jaltaro.app.ModernScreen");
                Object files = Enum.valueOf((Class) screenClass, "FILES");
                screenModel.getClass().getMethod("setValue", Object.class).invoke(screenModel, files);
                return;
            }
        } catch (Exception ignored) {
            // Fall through to the two-press confirmation.
        }
        long now = System.currentTimeMillis();
        // Example: a press at 10,000 ms shows the toast, and a press at 11,500 ms (1,500 ms later)
        // moves the task back. Resetting to 0 makes the next press start over.
        if (now - lastRootBack < 2_000) {
            activity.moveTaskToBack(true);
            lastRootBack = 0;
        } else {
            lastRootBack = now;
            Toast.makeText(activity, "Zum Schließen noch einmal Zurück drücken.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
