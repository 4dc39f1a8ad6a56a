/*
 * Toggles an owned share's permission and sends the change on the IO dispatcher. On success it
 * sets a notice and passes both share lists, the notification count and the error state to
 * refreshShares. Other failures set a friendly error.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun JaltaRoModernUi.updateShareAccess(
    scope: CoroutineScope,
    api: JaltaRoApi,
    share: ModernOwnedShare,
    shares: SnapshotStateList<InternalShareRecord>,
    ownedShares: SnapshotStateList<ModernOwnedShare>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    notificationCount: MutableIntState,
) {
    // Switches between upload and read-only access
    val next = if (share.permission == "upload") "read" else "upload"
    runCatching {
        withContext(Dispatchers.IO) {
            // A share whose permission is "upload" is sent "read", and any other value, including
            // "read", is sent "upload".
            setSharePermission(api, share, next)
        }
    }.onSuccess {
        setNotice(notice, "Berechtigung wurde geändert.")
        refreshShares(scope, api, shares, ownedShares, notificationCount, error)
    }.onFailure {
        // Cancellation is passed on, so a cancelled caller ends instead of showing an error.
        if (it is CancellationException) throw it
        setError(error, modernFriendly(it))
    }
}
