/*
 * Creates an invitation through the API on the IO dispatcher and reports the result in the notice
 * or error state.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inviteAndNotify(api: JaltaRoApi, notice: MutableState<String>, error: MutableState<String>) {
    // The notice embeds whatever createInvitation returns through string interpolation, so its
    // string form is shown.
    runCatching { withContext(Dispatchers.IO) { api.createInvitation() } }.onSuccess { notice.value = "Einladung erstellt: $it" }.onFailure { error.value = modernFriendly(it) }
}
