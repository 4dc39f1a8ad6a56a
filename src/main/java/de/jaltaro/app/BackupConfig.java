/*
 * Stores the backup settings and the list of selected folder sources in one private
 * SharedPreferences file, with the sources kept as a JSON array. load reads the current key first.
 * If that key was never saved, it migrates from two older formats, saves the result and sets a status
 * message, so each migration runs only once. Other classes read and write the flag and interval
 * keys directly through prefs. The source list is always rewritten as a whole by save, including
 * through mergeDiscovered.
 */
package de.jaltaro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration and source-identity migrations for the application-controlled backup.
 * Legacy installations had selected folders without explicit consent.  Those roots are
 * therefore imported as DISABLED and must be confirmed once in the new screen.
 */
final class BackupConfig {
    /**
     * Preference keys, several carrying version suffixes; load reads the older source keys by
     * their literal names, so these constants never collide with them.
     */
    static final String AUTOMATIC = "automatic_v2";
    static final String CANCEL = "cancel_v2";
    static final String CHARGING_ONLY = "charging_only_v2";
    static final String INTERVAL_MINUTES = "interval_minutes_v2";
    static final String LAST_RESULT = "last_result_v2";
    static final String LAST_RUN = "last_run_v2";
    static final String PAUSED = "paused_v2";
    static final String PREFS = "jaltaro-media-backup";
    static final String RUNNING = "running_v3";
    static final String SOURCES = "sources_v3";
    static final String STATUS = "status_v2";
    static final String WIFI_ONLY = "wifi_only_v2";

    private BackupConfig() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored sources, falling back in order to the two older formats only when the
     * current key was never saved; a saved empty list stays empty.
     */
    static List<Source> load(Context context) {
        SharedPreferences prefs = prefs(context);
        ArrayList<Source> sources = readJson(prefs.getString(SOURCES, ""));
        if (!sources.isEmpty() || prefs.contains(SOURCES)) return sources;
        ArrayList<Source> legacy = readJson(prefs.getString("sources_v2", ""));
        if (!legacy.isEmpty()) {
            // Migrated sources are disabled so nothing is backed up until the user confirms them;
            // saving under SOURCES makes the next call return early at the first check.
            for (Source source : legacy) source.enabled = false;
            save(context, legacy);
            status(context, "Bitte bestätige deine Sicherungsordner mit den neuen Haken.");
            return legacy;
        }
        // Oldest format: a single tree URI.
        String tree = prefs.getString("tree", "");
        // The null check covers a stored null; a blank string also means no oldest-format folder
        // exists.
        if (tree != null && !tree.trim().isEmpty()) {
            Uri uri = Uri.parse(tree);
            String name = resolveName(context, uri);
            // The oldest format kept only a tree URI, so the document id comes from the URI and
            // the resolved name doubles as the path.
            sources.add(new Source(tree, treeId(uri), name, name, false));
            save(context, sources);
            status(context, "Bitte bestätige deinen bisherigen Sicherungsordner erneut.");
        }
        // Empty when no format has data; in that case nothing is saved and no status is written.
        return sources;
    }

    /**
     * Parses leniently: non-object entries and entries with a blank uri are skipped, and a parse
     * error ends parsing with whatever was read so far. A missing enabled flag defaults to true.
     */
    private static ArrayList<Source> readJson(String json) {
        ArrayList<Source> sources = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return sources;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String uri = item.optString("uri", "");
                if (uri.trim().isEmpty()) continue;
                String name = item.optString("name", "Ordner");
                sources.add(new Source(uri, item.optString("documentId", ""), name,
                    item.optString("path", name), item.optBoolean("enabled", true)));
            }
        } catch (Exception ignored) {
        }
        return sources;
    }

    /**
     * Replaces the entire stored list; apply updates the in-memory preferences at once and writes
     * to disk asynchronously, and an entry that fails to serialise is silently dropped.
     */
    static void save(Context context, List<Source> sources) {
        JSONArray array = new JSONArray();
        for (Source source : sources) {
            try {
                array.put(new JSONObject().put("uri", source.uri).put("documentId", source.documentId)
                    .put("name", source.name).put("path", source.path).put("enabled", source.enabled));
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(SOURCES, array.toString()).apply();
    }

    /** Adds sources whose key is not yet known and returns how many were added. */
    static int mergeDiscovered(Context context, List<Source> discovered) {
        List<Source> sources = load(context);
        int added = 0;
        for (Source candidate : discovered) {
            boolean known = false;
            for (Source source : sources) {
                // Candidates are compared against the growing list, so two identical keys within
                // discovered are added only once; the same uri with a different documentId counts
                // as new.
                if (source.key().equals(candidate.key())) { known = true; break; }
            }
            if (!known) {
                sources.add(candidate);
                added++;
            }
        }
        // Saved even when nothing was added, which also persists any migration done by load.
        save(context, sources);
        return added;
    }

    /**
     * A stored id wins; otherwise it is derived from the uri, giving an empty string when the uri
     * is not a tree URI.
     */
    static String sourceDocumentId(Source source) {
        if (source.documentId != null && !source.documentId.trim().isEmpty()) return source.documentId;
        return treeId(Uri.parse(source.uri));
    }

    /**
     * getTreeDocumentId throws for URIs that are not tree URIs; the empty string replaces that
     * exception for all callers.
     */
    static String treeId(Uri uri) {
        try {
            return DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception failure) {
            return "";
        }
    }

    /**
     * Queries the display name of the tree's root document; a failed query, missing row or blank
     * name falls through to deriving a name from the id.
     */
    static String resolveName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(
                DocumentsContract.buildDocumentUriUsingTree(uri, treeId(uri)),
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) return name.trim();
            }
        } catch (Exception ignored) {
        }
        // Fall back to the last segment of the tree document id.
        String name = treeId(uri);
        // Example: an id of primary:DCIM/Camera becomes DCIM/Camera after the colon and Camera
        // after the slash; an empty id yields the fallback text.
        int colon = name.lastIndexOf(':');
        if (colon >= 0) name = name.substring(colon + 1);
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        return clean(name, "Ausgewählter Ordner");
    }

    static void status(Context context, String text) {
        prefs(context).edit().putString(STATUS, text == null ? "" : text).apply();
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace.
     */
    public static String clean(String value, String fallback) {
        if (value != null && !value.trim().isEmpty()) return value.trim();
        return fallback;
    }

    /**
     * A selected folder; enabled is its only mutable field, and the constructor turns null uri and
     * id into empty strings, a blank name into a default and a blank path into the name.
     */
    static final class Source {
        final String uri;
        final String documentId;
        final String name;
        final String path;
        boolean enabled;

        Source(String uri, String documentId, String name, String path, boolean enabled) {
            this.uri = uri == null ? "" : uri;
            this.documentId = documentId == null ? "" : documentId;
            this.name = BackupConfig.clean(name, "Ordner");
            this.path = BackupConfig.clean(path, this.name);
            this.enabled = enabled;
        }

        /**
         * Identity used for de-duplication, for example uri|id; two sources with an empty
         * documentId match on uri alone.
         */
        String key() {
            return uri + "|" + documentId;
        }
    }
}
