/*
 * Fetches received internal shares off the main thread. A success replaces the list and a failure
 * sets a friendly error message. In both cases busy is cleared and then the drawer closes.
 */
package de.jaltaro.app

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshInternalShares(drawer: DrawerState, api: JaltaRoApi, receivedShares: SnapshotStateList<InternalShareRecord>, error: MutableState<String?>, busy: MutableState<Boolean>) {
    runCatching { withContext(Dispatchers.IO) { api.listInternalShares() } }
        .onSuccess {
            // Clear then add, so the list shows only this fetch's records.
            receivedShares.clear()
            receivedShares.addAll(it)
        }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    busy.value = false
    drawer.close()
}
