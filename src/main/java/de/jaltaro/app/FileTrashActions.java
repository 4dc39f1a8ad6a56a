package de.jaltaro.app;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Trash and restore actions for single items, using the session cookie
 * read reflectively from the API's session store.
 */
public final class FileTrashActions {
    /**
     * A fresh JaltaRoApi is built only to read its stored cookie. The field name sessionStore
     * and the method loadCookie must keep matching that class. A blank cookie means the user is
     * logged out.
     */
    public static String captureSession(Context context) throws Exception {
        Class<?> type = Class.forName("de.jaltaro.app.JaltaRoApi");
        Object cloud = type.getConstructor(Context.class).newInstance(context.getApplicationContext());
        Field storeField = cloud.getClass().getDeclaredField("sessionStore");
        storeField.setAccessible(true);
        Object store = storeField.get(cloud);
        Method load = store.getClass().getMethod("loadCookie");
        String cookie = (String) load.invoke(store);
        if (cookie == null || cookie.trim().isEmpty()) throw new IllegalStateException("Bitte erneut anmelden.");
        return cookie;
    }

    public static String path(String itemId, boolean restore) {
        // The id must be 32 to 40 hex digits or hyphens before it is placed into the URL path.
        if (itemId == null || !itemId.matches("[a-fA-F0-9-]{32,40}")) throw new IllegalArgumentException("Ungültiger Dateieintrag");
        return "/api/v1/items/" + itemId + (restore ? "/restore" : "/trash");
    }

    public static void apply(Context context, String expectedSession, String itemId, boolean restore) throws Exception {
        // The cookie is re-read so the action aborts if the login changed after the list was
        // loaded.
        if (!expectedSession.equals(captureSession(context))) {
            throw new IllegalStateException("Anmeldung geändert. Bitte Dateiliste neu öffnen.");
        }
        BackupHttp.requestTo(new URL("https://files.example" + path(itemId, restore)), expectedSession,
                "POST", "{}".getBytes(StandardCharsets.UTF_8), false, 1000L);
    }
}
