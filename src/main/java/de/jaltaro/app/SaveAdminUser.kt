/*
 * Sends a role and enabled change for one admin user to the server off the main thread, then swaps
 * the returned user into the list or reports a friendly error; busy is cleared either way.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveAdminUser(
    api: JaltaRoApi,
    user: AdminUser,
    role: String,
    enabled: Boolean,
    adminUsers: SnapshotStateList<AdminUser>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) { updateAdminUserOnServer(api, user, role, enabled) }
    }.onSuccess { updated ->
        val index = adminUsers.indexOfFirst { it.id == updated.id }
        // The user may have left the list while the request was running
        if (index >= 0) {
            adminUsers[index] = updated
        }
    }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    busy.value = false
}
