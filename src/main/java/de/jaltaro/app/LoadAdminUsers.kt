/*
 * Fetches admin users on the IO dispatcher, then replaces the list's contents on success or sets a
 * friendly error on failure.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun JaltaRoModernUi.loadAdminUsers(
    api: JaltaRoApi,
    admins: SnapshotStateList<AdminUser>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            fetchAdminUsers(api)
        }
    }.onSuccess {
        admins.clear()
        admins.addAll(it)
    }.onFailure {
        setError(error, modernFriendly(it))
    }
    // This runs after either outcome, so busy is cleared whether the load worked or failed.
    setBusy(busy, false)
}
