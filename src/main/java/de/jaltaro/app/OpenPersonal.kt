/*
 * Routes a tapped item of the user's own list by kind. A folder's breadcrumb is pushed and its id
 * is handed to FileOperations.load. An image opens in the viewer without a download. Any other
 * file is downloaded and decrypted in a coroutine, with busy and transfer showing progress until
 * it ends. The size limit applies to files only, and a missing master key stops only the download
 * path.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens one of the user's items: a folder through FileOperations.load, a photo in the viewer
 * among the folder's photos, a video as a decrypted file for the player, anything else in
 * another app. Files over 250 MB are refused before any download.
 */
@Suppress("UNCHECKED_CAST")
internal fun openPersonal(
    breadcrumbs: SnapshotStateList<Pair<String, String>>,
    cloudItems: SnapshotStateList<CloudItem>,
    scope: CoroutineScope,
    masterKey: MutableState<SecretKeySpec?>,
    fileView: MutableState<String?>,
    fileTitle: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    api: JaltaRoApi,
    currentParentId: MutableState<String?>,
    screen: MutableState<ModernScreen>,
    autoVaultStore: ModernAutoVaultStore,
    session: MutableState<SessionData?>,
    viewerPhotos: MutableState<List<ModernPhoto>>,
    viewerIndex: MutableIntState,
    viewerBytes: MutableState<ByteArray?>,
    viewerError: MutableState<String?>,
    viewerLoading: MutableState<Boolean>,
    activity: MainActivity,
    transfer: MutableState<String?>,
    videoTitle: MutableState<String?>,
    videoFile: MutableState<File?>,
    item: CloudItem,
) {
    // Folders are tested before the size limit, so a folder's size never blocks navigation. The
    // breadcrumb is pushed before the load call.
    if (item.kind == "folder") {
        breadcrumbs.add(item.id to item.name)
        // FileOperations.load takes Any?-typed states and a MutableList<Any>, hence the unchecked
        // casts of the typed states. The folder id, "active" and the folder name go along with
        // them.
        FileOperations.load(
            scope, fileView as MutableState<Any?>, fileTitle as MutableState<Any?>, masterKey as MutableState<Any?>,
            busy as MutableState<Any?>, error as MutableState<Any?>, notice as MutableState<Any?>, api,
            cloudItems as MutableList<Any>, currentParentId as MutableState<Any?>, screen as MutableState<Any?>,
            autoVaultStore, session as MutableState<Any?>, item.id, "active", item.name,
        )
        return
    }
    // 262_144_000 is 250 × 1024 × 1024, so a file of exactly that size passes and one byte more is
    // refused before busy or transfer change.
    if (item.size > 262_144_000L) {
        error.value = "Dateien über 250 MB folgen mit dem Streaming-Ausbau der App."
        return
    }
    // The photo list is every non-folder image of the current list, in list order. indexOf returns
    // -1 when the item is not among them, and coerceAtLeast turns that into 0. Error and bytes are
    // cleared before the list is set.
    if (JaltaRoModernUi.modernIsImage(item.mime, item.name)) {
        val photos = cloudItems.filter { it.kind != "folder" && JaltaRoModernUi.modernIsImage(it.mime, it.name) }
        viewerError.value = null
        viewerBytes.value = null
        viewerIndex.intValue = photos.indexOf(item).coerceAtLeast(0)
        viewerPhotos.value = photos.map { ModernPhoto.Personal(it) }
        return
    }
    // Without an unlocked master key the tap does nothing and shows nothing.
    val key = masterKey.value ?: return
    // busy and transfer are set before the launch so progress shows at once; the finally block
    // below resets both on every outcome.
    busy.value = true
    error.value = ""
    transfer.value = "Download wird vorbereitet …"
    scope.launch {
        try {
            if (JaltaRoModernUi.modernIsVideo(item.mime, item.name)) {
                val file = withContext(Dispatchers.IO) { downloadVideoToFile(activity, item, key, api, transfer as MutableState<String>) }
                videoTitle.value = item.name
                videoFile.value = file
            } else {
                val bytes = withContext(Dispatchers.IO) { openPersonalBytes(activity, item, key, api, transfer as MutableState<String>) }
                openDecryptedFile(activity, item, bytes)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = JaltaRoModernUi.modernFriendly(failure)
        } finally {
            transfer.value = ""
            busy.value = false
        }
    }
}
