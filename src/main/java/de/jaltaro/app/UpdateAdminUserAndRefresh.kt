/*
 * Sends a role and enabled change for an admin user on the IO dispatcher. On success it swaps the
 * returned user into the list by id and posts a notice; on failure it posts a friendly error.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateAdminUserAndRefresh(
    api: JaltaRoApi,
    user: AdminUser,
    role: String,
    enabled: Boolean,
    admins: SnapshotStateList<AdminUser>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // If no entry matches the returned id, indexOfFirst gives -1 and the list stays unchanged, but
    // the notice is still set.
    runCatching { withContext(Dispatchers.IO) { api.updateAdminUser(user, role, enabled) } }
        .onSuccess { updated -> admins.indexOfFirst { it.id == updated.id }.takeIf { it >= 0 }?.let { admins[it] = updated }; notice.value = "Benutzer wurde aktualisiert." }
        .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    // Reached on both success and failure, because runCatching catches the exception.
    busy.value = false
}
