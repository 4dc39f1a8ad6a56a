/*
 * Sends authenticated requests to the backup server and returns the response body as bytes, with a
 * bounded number of retries. request fixes the base address and a one-second base delay, and
 * requestTo does the actual work for any URL and delay. Responses outside 2xx become Failure. Its
 * stopRun tells callers whether the whole run should end, as opposed to only the current item.
 */
package de.jaltaro.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** HTTP handling for the backup engine's requests. */
public final class BackupHttp {
    /**
     * Carries the HTTP status; its message text comes from message(status).
     */
    public static class Failure extends Exception {
        public final int status;
        public Failure(int status) { super(message(status)); this.status = status; }
        /**
         * True for 401, 403, 429, 507 and every status of 500 or above; for example 404 and 413
         * return false.
         */
        public boolean stopRun() {
            return status == 401 || status == 403 || status == 429 || status == 507
                || status >= 500;
        }
    }

    /**
     * Order matters: 507 is checked before the general 500-and-above case, so it keeps its own
     * message.
     */
    public static String message(int status) {
        if (status == 401) return "Anmeldung abgelaufen. Bitte erneut anmelden.";
        if (status == 403) return "Keine Berechtigung für diese Sicherung.";
        if (status == 429) return "Zu viele Anfragen. Bitte später erneut versuchen.";
        if (status == 413) return "Datei oder Datenblock zu groß.";
        if (status == 507) return "Nicht genügend Speicherplatz auf dem Server.";
        if (status >= 500) return "Server vorübergehend nicht erreichbar (" + status + ").";
        return "Übertragung abgelehnt (" + status + ").";
    }

    /**
     * Only PUT and GET are ever retried on a status, so POST and DELETE get exactly one attempt.
     */
    public static boolean retryable(String method, int status) {
        return ("PUT".equals(method) || "GET".equals(method))
            && (status == 408 || status == 429 || status == 500 || status == 502
                || status == 503 || status == 504);
    }

    static byte[] request(String cookie, String path, String method, byte[] payload,
                          boolean binary) throws Exception {
        return requestTo(new URL("https://backup-server.example" + path), cookie, method, payload,
            binary, 1_000L);
    }

    public static byte[] requestTo(URL url, String cookie, String method, byte[] payload,
                                   boolean binary, long retryDelayMillis) throws Exception {
        // attempt counts retries, allowing at most three attempts; the wait is (1 << attempt)
        // times the delay, so with 1000 ms it is 1000 ms and then 2000 ms.
        int attempt = 0;
        while (true) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // Checked before every attempt; InterruptedException is not an IOException, so it
                // escapes the catch below and is never retried.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                // Redirects are not followed, so a 3xx status ends up as a Failure.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(90_000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("X-JaltaRo-Request", "1");
                connection.setRequestProperty("Accept", "application/json");
                if (payload != null) {
                    connection.setDoOutput(true);
                    // Sends the body with a known Content-Length instead of buffering it inside
                    // the connection.
                    connection.setFixedLengthStreamingMode(payload.length);
                    connection.setRequestProperty("Content-Type", binary
                        ? "application/octet-stream" : "application/json; charset=utf-8");
                    if (binary) {
                        // Lowercase hex SHA-256 of the whole payload, two digits per byte; item &
                        // 255 maps negative Java bytes to 0 to 255.
                        StringBuilder sum = new StringBuilder();
                        for (byte item : MessageDigest.getInstance("SHA-256").digest(payload))
                            sum.append(String.format(Locale.ROOT, "%02x", item & 255));
                        connection.setRequestProperty("X-Chunk-SHA256", sum.toString());
                    }
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }
                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    // On the third attempt even a retryable status throws Failure.
                    if (attempt < 2 && retryable(method, status)) {
                        connection.disconnect();
                        Thread.sleep((1L << attempt) * retryDelayMillis);
                        attempt++;
                        continue;
                    }
                    throw new Failure(status);
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        // Caps the body at 2 MiB (2 * 1024 * 1024 bytes); exceeding it throws an
                        // IOException, which the catch below handles like any other I/O error.
                        if (raw.size() + read > 2_097_152) throw new IOException("Serverantwort zu groß");
                        raw.write(chunk, 0, read);
                    }
                    return raw.toByteArray();
                }
            } catch (IOException io) {
                // I/O errors are retried only for PUT and GET, with exponential backoff.
                if (attempt >= 2 || !("PUT".equals(method) || "GET".equals(method))) throw io;
                connection.disconnect();
                Thread.sleep((1L << attempt) * retryDelayMillis);
                attempt++;
            } finally {
                // Runs for every attempt, including after continue, so no connection stays open
                // between retries.
                connection.disconnect();
            }
        }
    }
}
