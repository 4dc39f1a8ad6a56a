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
            long requestedRevision, Object requestedKey, Object currentKey,
            String requestedCookie, String currentCookie,
            String requestedFolderId, String currentFolderId,
            String requestedView, String currentView) {
        // Keys are compared by identity, not equals(), so a replaced key object rejects old
        // responses even when the contents match. A null key or cookie is never accepted.
        return requestedRevision == revision
                && requestedKey != null
                && requestedKey == currentKey
                && requestedCookie != null && requestedCookie.equals(currentCookie)
                && Objects.equals(requestedFolderId, currentFolderId)
                && Objects.equals(requestedView, currentView);
    }
}
