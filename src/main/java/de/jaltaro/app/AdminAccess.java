/*
 * Sends one admin API request for the given session and returns the response body as UTF-8 text.
 * Only the overview read or a user approve/reject action is let through.
 */
package de.jaltaro.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public final class AdminAccess {
    public static String request(Context c, String session, String path, boolean mutate) throws Exception {
        // The stored session must still equal the one in use; otherwise the caller must reopen
        // administration before any request is sent.
        if (!session.equals(FileTrashActions.captureSession(c))) throw new IllegalStateException("Anmeldung geändert. Administration bitte neu öffnen.");
        // With mutate true a path such as /api/v1/admin/users/<32 to 40 hex digits or
        // hyphens>/approve passes; with mutate false only the exact overview path passes.
        if (mutate ? !path.matches("/api/v1/admin/users/[a-fA-F0-9-]{32,40}/(?:approve|reject)") : !path.equals("/api/v1/admin/overview")) throw new IllegalArgumentException("Ungültige Adminaktion");
        return new String(BackupHttp.request(session, path, mutate ? "POST" : "GET", mutate ? "{}".getBytes(StandardCharsets.UTF_8) : null, false), StandardCharsets.UTF_8);
    }
}
