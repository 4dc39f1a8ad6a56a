/*
 * Loads admin users on the IO dispatcher. On success it replaces the shown list; on failure it
 * stores a readable error. In both cases it then clears busy and closes the drawer.
 */
package de.jaltaro.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshAdminUsers(drawer: DrawerState, api: JaltaRoApi, adminUsers: SnapshotStateList<AdminUser>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { withContext(Dispatchers.IO) { api.listAdminUsers() } }
        .onSuccess {
            // Clearing first makes the list match the latest result instead of piling up repeats.
            adminUsers.clear()
            adminUsers.addAll(it)
        }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    busy.value = false
    drawer.close()
}
