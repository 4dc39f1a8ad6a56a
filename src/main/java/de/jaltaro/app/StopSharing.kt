/*
 * Ends an owned share by running the DELETE on the IO dispatcher. On success it sets a notice and
 * passes both share lists, the notification count and the error state to refreshShares. On failure
 * it sets a friendly error and skips the refresh.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun JaltaRoModernUi.stopSharing(
    scope: CoroutineScope,
    api: JaltaRoApi,
    share: ModernOwnedShare,
    shares: SnapshotStateList<InternalShareRecord>,
    ownedShares: SnapshotStateList<ModernOwnedShare>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    notificationCount: MutableIntState,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            deleteShareRequest(api, share)
        }
    }.onSuccess {
        setNotice(notice, "Freigabe wurde beendet.")
        refreshShares(scope, api, shares, ownedShares, notificationCount, error)
    }.onFailure {
        setError(error, modernFriendly(it))
    }
}
