/*
 * Fetches the share directory on the IO dispatcher and on success stores the user list together
 * with the folder being shared; any failure becomes a friendly error message instead.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadShareUsers(
    api: JaltaRoApi,
    folder: CloudItem,
    shareUsers: MutableState<List<ShareDirectoryUser>>,
    shareFolder: MutableState<CloudItem?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.IO) { api.shareDirectory() }
    }.onSuccess { users ->
        shareUsers.value = users
        shareFolder.value = folder
    }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    // Cleared whatever the outcome.
    busy.value = false
}
