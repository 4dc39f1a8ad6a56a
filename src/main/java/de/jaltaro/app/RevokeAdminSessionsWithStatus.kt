/*
 * Wraps the session revocation so that its outcome lands in Compose state, not in an exception.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

suspend fun revokeAdminSessionsWithStatus(
    api: JaltaRoApi,
    user: AdminUser,
    notice: MutableState<String>,
    error: MutableState<String>,
) {
    // Success writes a notice naming the user's display name, and failure writes the friendly
    // error text; neither branch clears the other state.
    runCatching { revokeAdminSessions(api, user) }
        .onSuccess { notice.value = "Alle Sitzungen von ${user.displayName} wurden beendet." }
        .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
}
