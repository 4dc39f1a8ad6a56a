/*
 * Removes a user from a share with a DELETE request, then either posts a notice and reloads the
 * share state or stores a friendly error message.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.jaltaro.app.JaltaRoModernUi.modernApiJson
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import de.jaltaro.app.JaltaRoModernUi.refreshShares
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeRecipient(
  api: JaltaRoApi,
  shareId: String,
  userId: String,
  notice: MutableState<String?>,
  scope: CoroutineScope,
  shares: SnapshotStateList<InternalShareRecord>,
  ownedShares: SnapshotStateList<ModernOwnedShare>,
  notificationCount: MutableIntState,
  error: MutableState<String?>,
) {
  runCatching {
    // The request runs on the IO dispatcher, and the state updates below run back in the caller's
    // context.
    withContext(Dispatchers.IO) {
      modernApiJson(
        api,
        "/api/v1/shares/${shareId}/recipients/${userId}",
        "DELETE",
      )
    }
  }.onSuccess {
    notice.value = "Benutzer wurde aus der Freigabe entfernt."
    // Shares, owned shares and the notification count reload only after a successful delete.
    refreshShares(scope, api, shares, ownedShares, notificationCount, error)
  }.onFailure {
    error.value = modernFriendly(it)
  }
}
