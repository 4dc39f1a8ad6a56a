/*
 * Derives a mime type and a file name for an upload. mime trusts known leading file signatures
 * over the requested type. name cleans the raw name, adds or corrects an extension that matches
 * the detected type and caps the result at 180 characters.
 */
package de.jaltaro.app;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class UploadNames {
    private UploadNames() {}

    private static boolean at(byte[] bytes, int offset, int... values) {
        // Returns false for null or too-short input, so short files simply match no signature.
        if (bytes == null || offset + values.length > bytes.length) return false;
        for (int i = 0; i < values.length; i++) if ((bytes[offset + i] & 0xff) != values[i]) return false;
        return true;
    }
    private static boolean text(byte[] bytes, int offset, String value) {
        byte[] target = value.getBytes(StandardCharsets.US_ASCII);
        if (bytes == null || offset + target.length > bytes.length) return false;
        for (int i = 0; i < target.length; i++) if (bytes[offset + i] != target[i]) return false;
        return true;
    }

    public static String mime(String requested, byte[] bytes) {
        // Signatures are checked in order and the first match wins; the requested type is used
        // only when none match.
        if (at(bytes, 0, 0xff, 0xd8, 0xff)) return "image/jpeg";
        if (at(bytes, 0, 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a)) return "image/png";
        if (text(bytes, 0, "GIF87a") || text(bytes, 0, "GIF89a")) return "image/gif";
        if (text(bytes, 0, "RIFF") && text(bytes, 8, "WEBP")) return "image/webp";
        if (text(bytes, 0, "%PDF-")) return "application/pdf";
        if (text(bytes, 4, "ftyp")) {
            // Four-character entries are scanned in 4-byte steps from offset 8 up to byte 64, with
            // offset 12 skipped. Every avif entry is checked before any heic entry.
            for (int i = 8; i + 4 <= Math.min(bytes.length, 64); i += 4) {
                if (i != 12 && (text(bytes, i, "avif") || text(bytes, i, "avis"))) return "image/avif";
            }
            for (int i = 8; i + 4 <= Math.min(bytes.length, 64); i += 4) {
                if (i != 12 && (text(bytes, i, "heic") || text(bytes, i, "heix") || text(bytes, i, "hevc") || text(bytes, i, "hevx"))) return "image/heic";
            }
            // quicktime is recognized only at offset 8 and only when no avif or heic entry
            // matched.
            if (text(bytes, 8, "qt  ")) return "video/quicktime";
        }
        // Parameters after ';' are dropped and case is lowered, so "Text/Plain; charset=utf-8"
        // gives "text/plain", and null or blank gives application/octet-stream.
        String value = requested == null ? "" : requested.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return value.isEmpty() ? "application/octet-stream" : value;
    }

    private static String extension(String mime) {
        return switch (mime) {
            case "image/jpeg", "image/jpg" -> "jpg";
            case "image/png" -> "png"; case "image/gif" -> "gif"; case "image/webp" -> "webp";
            case "image/heic" -> "heic"; case "image/heif" -> "heif"; case "image/avif" -> "avif";
            case "application/pdf" -> "pdf"; case "video/mp4" -> "mp4"; case "video/quicktime" -> "mov";
            case "video/webm" -> "webm"; case "text/plain" -> "txt"; default -> "";
        };
    }

    public static String name(String raw, String mime, byte[] bytes) {
        // Path separators, wildcard characters and control characters become underscores. Trailing
        // dots and spaces are then stripped, and an empty result becomes "Datei".
        String value = (raw == null ? "" : raw.trim()).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        value = value.replaceAll("[. ]+$", "");
        if (value.isEmpty()) value = "Datei";
        String detected = extension(mime(mime, bytes));
        int dot = value.lastIndexOf('.');
        String currentExtension = dot > 0 ? value.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        boolean usefulImageExtensionPresent = currentExtension.matches("jpg|jpeg|png|gif|webp|heic|heif|avif");
        // The extension is added when none exists, and replaced only when the name has an image
        // extension that differs from the detected one, with jpeg accepted for jpg. For example,
        // "IMG_1.png" with JPEG bytes becomes "IMG_1.jpg", "scan" with PDF bytes becomes
        // "scan.pdf", and "notes.docx" stays as it is.
        if (!detected.isEmpty() && (dot <= 0
                || (usefulImageExtensionPresent && !currentExtension.equals(detected)
                     && !(detected.equals("jpg") && currentExtension.equals("jpeg"))))) {
            if (dot > 0) value = value.substring(0, dot);
            // The base is cut to 179 minus the extension length, so the base, the dot and the
            // extension fit in 180.
            value = value.substring(0, Math.min(value.length(), 179 - detected.length())) + "." + detected;
        }
        if (value.matches("(?i)^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?$")
                || value.toLowerCase(Locale.ROOT).startsWith(".dateihafen")) {
            // The leading underscore can push the name to 181 characters, which the length check
            // below trims again.
            value = "_" + value;
        }
        if (value.length() > 180) {
            int suffixDot = value.lastIndexOf('.');
            String ext = suffixDot > 0 ? value.substring(suffixDot) : "";
            if (ext.length() > 20) ext = "";
            // An extension longer than 20 characters, dot included, is not kept; the name is cut
            // to 180 characters from the start.
            value = value.substring(0, 180 - ext.length()) + ext;
        }
        return value;
    }
}
