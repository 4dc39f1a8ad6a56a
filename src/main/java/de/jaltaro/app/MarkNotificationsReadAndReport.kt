/*
 * Marks notifications as read on the server, off the main thread, and reports the outcome through
 * Compose state: success resets the count and sets a notice, while failure sets a friendly error.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markNotificationsReadAndReport(
    api: JaltaRoApi,
    notificationCount: MutableIntState,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    runCatching { withContext(Dispatchers.IO) { JaltaRoModernUi.markNotificationsRead(api) } }
        .onSuccess {
            // The count is reset only after the server call succeeds; on failure it keeps its old
            // value.
            notificationCount.intValue = 0
            notice.value = "Benachrichtigungen wurden gelesen."
        }
        .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
}
