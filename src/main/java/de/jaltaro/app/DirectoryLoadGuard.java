package de.jaltaro.app;

import java.util.Objects;

/**
 * Protects directory navigation from out-of-order server responses.
 * A revision is issued for every navigation operation; only a response
 * belonging to the newest accepted operation may change visible state.
 */
public final class DirectoryLoadGuard {
    private long revision;

    /**
     * Each call supersedes all earlier revisions. Call it before sending the request and keep the
     * returned value for accepts().
     */
    public synchronized long begin() {
        return ++revision;
    }

    public synchronized boolean accepts(
            long requestedRevision, Object requestedSessionCookie, Object currentSessionCookie,
            String requestedFolderId, String currentFolderId,
            String requestedSearchQuery, String currentSearchQuery,
            String requestedTracking, String currentTracking) {
        // Session cookies are compared by identity, not equals(), so a replaced session object
        // rejects old responses even when the contents match. A null cookie or folder id is never
        // accepted.
        return requestedRevision == revision
                && requestedSessionCookie != null
                && requestedSessionCookie == currentSessionCookie
                && requestedFolderId != null && requestedFolderId.equals(currentFolderId)
                && Objects.equals(requestedSearchQuery, currentSearchQuery)
                && Objects.equals(requestedTracking, currentTracking);
    }
}
