/*
 * Uploads a file under a name that does not clash with the target folder's active items.
 * uploadFile gets the mime and cleaned name from UploadNames and lists the folder through the
 * api's listItems. It collects the names case-insensitively and passes the availableName result to
 * uploadFileWithResolvedName. The api object is locked for the whole check and upload, so
 * concurrent uploadFile calls on the same object do not interleave.
 */
package de.jaltaro.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.spec.SecretKeySpec;

public final class UploadConflicts {
    private UploadConflicts() {}

    public static String availableName(String cleanName, Collection<String> existingNames) {
        // Comparison ignores case, so "Photo.JPG" clashes with "photo.jpg".
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(existingNames);
        if (!names.contains(cleanName)) return cleanName;
        // Keep a short extension (up to 20 characters after the dot) behind the counter.
        int dot = cleanName.lastIndexOf('.');
        // The extension is kept only when the dot is not the first character and at most 20
        // characters follow it. Otherwise the counter goes at the very end.
        String extension = dot > 0 && cleanName.length() - dot <= 21 ? cleanName.substring(dot) : "";
        String base = extension.isEmpty() ? cleanName : cleanName.substring(0, dot);
        // Example: if "report.pdf" and "report (2).pdf" exist, the loop returns "report (3).pdf".
        for (int counter = 2; counter < 1000000; counter++) {
            String suffix = " (" + counter + ")";
            // The base is shortened so the candidate stays at most 180 characters; with ".pdf" and
            // " (2)" the base keeps at most 172.
            int keep = Math.min(base.length(), 180 - extension.length() - suffix.length());
            // Dropping a high surrogate at the cut avoids splitting a character in two.
            if (keep > 0 && Character.isHighSurrogate(base.charAt(keep - 1))) keep--;
            String candidate = base.substring(0, keep) + suffix + extension;
            if (!names.contains(candidate)) return candidate;
        }
        throw new IllegalStateException("Kein freier Dateiname gefunden. Bitte die Datei umbenennen.");
    }

    /**
     * Requires exactly one public method with this name and argument count. None or several throw,
     * and an exception from inside the call is rethrown unwrapped.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Method match = null;
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(name) && candidate.getParameterTypes().length == args.length) {
                if (match != null) throw new IllegalStateException("Dateiübertragung nicht verfügbar.");
                match = candidate;
            }
        }
        if (match == null) throw new IllegalStateException("Dateiübertragung nicht verfügbar.");
        try {
            return match.invoke(target, args);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getTargetException();
            if (cause instanceof Exception) throw (Exception) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Dateiübertragung fehlgeschlagen.", cause);
        }
    }

    public static void uploadFile(Object api, String parentId, String requestedName, String mime,
            byte[] bytes, SecretKeySpec key, Object progressListener) throws Exception {
        synchronized (api) {
            String detectedMime = UploadNames.mime(mime, bytes);
            String cleanName = UploadNames.name(requestedName, detectedMime, bytes);
            Object listed = call(api, "listItems", parentId, key, "active");
            // The listing must be a Collection in which every item has a String getName. A null
            // item or any other result stops the upload instead of guessing the existing names.
            if (!(listed instanceof Collection)) {
                throw new IllegalStateException("Dateiliste konnte nicht geprüft werden. Bitte erneut versuchen.");
            }
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (Object item : (Collection<?>) listed) {
                Object name = item == null ? null : call(item, "getName");
                if (!(name instanceof String)) throw new IllegalStateException("Dateiliste konnte nicht geprüft werden. Bitte erneut versuchen.");
                names.add((String) name);
            }
            call(api, "uploadFileWithResolvedName", parentId,
                    availableName(cleanName, names), detectedMime, bytes, key, progressListener);
        }
    }
}
