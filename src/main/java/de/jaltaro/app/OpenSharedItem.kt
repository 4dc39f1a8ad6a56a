/*
 * Opens a file of the share in openedShare. Images go to the viewer with their sibling images,
 * videos to a file for the player, and other files to openSharedFile. Without an opened share the
 * tap is ignored. The same 250 MB limit applies, but unlike openPersonal no master key is read
 * here. Downloads run on the IO dispatcher and report progress through transfer, which is cleared
 * together with busy when the coroutine ends.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a file of the opened share as openPersonal does for the user's own files: photos in the
 * viewer, videos in the player, other files in another app.
 */
@Suppress("UNCHECKED_CAST")
internal fun openSharedItem(
    scope: CoroutineScope,
    openedShare: MutableState<OpenedInternalShare?>,
    viewerPhotos: MutableState<List<ModernPhoto>>,
    viewerIndex: MutableIntState,
    viewerBytes: MutableState<ByteArray?>,
    viewerError: MutableState<String?>,
    viewerLoading: MutableState<Boolean>,
    activity: MainActivity,
    api: JaltaRoApi,
    masterKey: MutableState<SecretKeySpec?>,
    transfer: MutableState<String?>,
    busy: MutableState<Boolean>,
    videoTitle: MutableState<String?>,
    videoFile: MutableState<File?>,
    error: MutableState<String>,
    item: SharedCloudItem,
) {
    // The opened share supplies the entries and is passed to every download.
    val share = openedShare.value ?: return
    if (item.size > 262_144_000L) {
        error.value = "Dateien über 250 MB folgen mit dem Streaming-Ausbau der App."
        return
    }
    if (JaltaRoModernUi.modernIsImage(item.mime, item.name)) {
        // Siblings are matched on the path before the last slash. "trip/a.jpg" gives "trip", and a
        // root-level "a.jpg" gives "", so all root images group together.
        val folder = item.path.substringBeforeLast('/', "")
        val photos = share.entries.filter {
            it.path.substringBeforeLast('/', "") == folder && JaltaRoModernUi.modernIsImage(it.mime, it.name)
        }
        viewerError.value = null
        viewerBytes.value = null
        // If indexOf gives -1, the viewer starts at the first photo.
        viewerIndex.intValue = photos.indexOf(item).coerceAtLeast(0)
        viewerPhotos.value = photos.map { ModernPhoto.Shared(share, it) }
        return
    }
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            // The cast only changes the declared type for the download helpers. The finally block
            // still writes "" into transfer.
            val progress = transfer as MutableState<String>
            if (JaltaRoModernUi.modernIsVideo(item.mime, item.name)) {
                val file = withContext(Dispatchers.IO) { downloadSharedVideo(api, share, item, progress, activity) }
                videoTitle.value = item.name
                videoFile.value = file
            } else {
                val bytes = withContext(Dispatchers.IO) { downloadSharedItemBytes(api, share, item, progress) }
                openSharedFile(activity, item, bytes)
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
