/*
 * Lists one folder and view on the IO dispatcher and writes the result into Compose state,
 * switching to the file screen. The caller must set currentParentId and fileView to the target
 * first, because a result whose parentId or view no longer matches that state is dropped, and busy
 * then stays unchanged.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFiles(
    api: JaltaRoApi,
    parentId: String?,
    key: SecretKeySpec,
    view: String,
    cloudItems: SnapshotStateList<CloudItem>,
    title: String,
    currentParentId: MutableState<String?>,
    fileView: MutableState<String>,
    fileTitle: MutableState<String>,
    screen: MutableState<ModernScreen>,
    autoVaultStore: ModernAutoVaultStore,
    session: MutableState<SessionData?>,
    masterKey: MutableState<SecretKeySpec?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // runCatching turns any thrown exception into a Result, so both outcomes are handled below.
    val result = runCatching { withContext(Dispatchers.IO) { api.listItems(parentId, key, view) } }

    // Drop the result if another folder or view was opened in the meantime.
    if (currentParentId.value != parentId || fileView.value != view) return

    result
        .onSuccess {
            // Clearing and refilling the same SnapshotStateList keeps observers of that list and
            // shows only the new items.
            cloudItems.clear()
            cloudItems.addAll(it)
            currentParentId.value = parentId
            fileView.value = view
            fileTitle.value = title

            screen.value = ModernScreen.FILES
        }
        .onFailure {
            // On a 401 the stored session, the auto-vault data and the key are dropped and the
            // user goes back to login. Other failures keep the current screen.
            if (it is ApiException && it.status == 401) {
                api.clearSession()
                autoVaultStore.clear()

                session.value = null
                masterKey.value = null
                screen.value = ModernScreen.LOGIN
            }

            error.value = modernFriendly(it)
        }

    // This runs after both success and failure, but not after the early return for a stale result.
    busy.value = false
}
