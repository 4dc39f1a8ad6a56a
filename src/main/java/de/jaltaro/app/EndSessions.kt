/*
 * Asks the API, on the IO dispatcher, to revoke the given admin user's sessions and reports the
 * outcome through two UI state holders.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun endSessions(api: JaltaRoApi, user: AdminUser, notice: MutableState<String>, error: MutableState<String>) {
    // On success a fixed German notice is set; otherwise modernFriendly turns the error into text.
    // Neither state is cleared on the other path.
    runCatching { withContext(Dispatchers.IO) { api.revokeAdminUserSessions(user.id) } }.onSuccess { notice.value = "Sitzungen wurden beendet." }.onFailure { error.value = modernFriendly(it) }
}
