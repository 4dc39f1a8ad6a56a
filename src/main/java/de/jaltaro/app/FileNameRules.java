/*
 * Checks a user-entered folder name and returns it trimmed, or throws IllegalArgumentException
 * with a message the user can read.
 */
package de.jaltaro.app;

import java.util.Locale;

public final class FileNameRules {
    private FileNameRules() {}

    public static String folder(String input) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty() || value.length() > 180 || value.equals(".") || value.equals("..")
                || value.endsWith(".") || value.toLowerCase(Locale.ROOT).startsWith(".dateihafen-")
                || value.matches("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?$")) {
            throw new IllegalArgumentException("Bitte einen anderen Ordnernamen verwenden.");
        }
        for (char character : value.toCharArray()) {
            // Rejects every control character below 0x20 and each listed separator; for example,
            // "a/b" fails here.
            if (character < 0x20 || "<>:\"/\\|?*".indexOf(character) >= 0) {
                throw new IllegalArgumentException("Der Ordnername enthält ein nicht erlaubtes Zeichen.");
            }
        }
        return value;
    }
}
