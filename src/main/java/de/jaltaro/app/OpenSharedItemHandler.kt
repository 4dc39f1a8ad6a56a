/*
 * Produces a handler for items inside an opened share. The returned lambda forwards the clicked
 * SharedCloudItem, together with the photo viewer, video, transfer and key state, to
 * openSharedItem. Every call reuses the same captured holders, so changes made during one click
 * are visible to the next.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope

/**
 * The forwarded arguments follow this parameter list in order, with item appended. Keep them
 * aligned, because viewerError, transfer and videoTitle are all MutableState<String?> and could be
 * swapped without a compile error.
 */
internal fun openSharedItemHandler(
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
): (SharedCloudItem) -> Unit = { item ->
    openSharedItem(
        scope,
        openedShare,
        viewerPhotos,
        viewerIndex,
        viewerBytes,
        viewerError,
        viewerLoading,
        activity,
        api,
        masterKey,
        transfer,
        busy,
        videoTitle,
        videoFile,
        error,
        item,
    )
}
