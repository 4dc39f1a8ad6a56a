/*
 * Asks the server to restore one stored version of a cloud file. On success it sets a notice,
 * drops the item's offline copy, clears the version target and reloads the folder currently shown.
 * Any failure is caught and written to the error state as a friendly message instead of being
 * thrown.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import de.jaltaro.app.JaltaRoModernUi.modernApiJson
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun restoreFileVersion(
    api: JaltaRoApi,
    item: CloudItem,
    version: ModernFileVersion,
    notice: MutableState<String?>,
    versionTarget: MutableState<CloudItem?>,
    currentParentId: MutableState<String?>,
    scope: CoroutineScope,
    fileView: MutableState<String>,
    fileTitle: MutableState<String>,
    masterKey: MutableState<SecretKeySpec?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    cloudItems: SnapshotStateList<CloudItem>,
    screen: MutableState<ModernScreen>,
    autoVaultStore: ModernAutoVaultStore,
    session: MutableState<SessionData?>,
) {
    runCatching {
        // Only the request runs on the IO dispatcher; the success and failure handlers run back in
        // the caller's context, where the Compose states are updated.
        withContext(Dispatchers.IO) {
            // The restore is a POST with an empty JSON object as its body.
            modernApiJson(api, "/api/v1/items/${item.id}/versions/${version.id}/restore", "POST", JSONObject())
        }
    }.onSuccess {
        notice.value = "Dateiversion wurde wiederhergestellt."
        // The local offline copy of this item id would no longer match the restored content, so it
        // is removed.
        JaltaRoModernUi.modernOfflineDrop(api.context, item.id)
        versionTarget.value = null
        // The reload reads currentParentId, fileView and fileTitle at this moment, so it reloads
        // whatever folder and view are current once the request has finished.
        FileOperations.load(
            scope, fileView.retyped(), fileTitle.retyped(), masterKey.retyped(), busy.retyped(), error.retyped(), notice.retyped(),
            api, @Suppress("UNCHECKED_CAST") (cloudItems as MutableList<Any>), currentParentId.retyped(), screen.retyped(), autoVaultStore,
            session.retyped(), currentParentId.value, fileView.value, fileTitle.value,
        )
    }.onFailure { error.value = it.modernFriendly() }
}
