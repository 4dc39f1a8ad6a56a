/*
 * Builds a click handler for personal cloud items. It captures the screen's navigation, viewer,
 * video, transfer and session state once. Each call then forwards all of that state, plus the
 * clicked item, to openPersonal. The states are passed as holders rather than values, so
 * openPersonal reads and writes the caller's live state.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope

/**
 * The argument order must match openPersonal's parameters exactly. Several parameters share a
 * type, such as fileTitle, error and notice as MutableState<String>, so swapping two would still
 * compile but would write to the wrong state. The item goes last.
 */
internal fun openPersonalHandler(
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
): (CloudItem) -> Unit = { item ->
    openPersonal(
        breadcrumbs,
        cloudItems,
        scope,
        masterKey,
        fileView,
        fileTitle,
        busy,
        error,
        notice,
        api,
        currentParentId,
        screen,
        autoVaultStore,
        session,
        viewerPhotos,
        viewerIndex,
        viewerBytes,
        viewerError,
        viewerLoading,
        activity,
        transfer,
        videoTitle,
        videoFile,
        item,
    )
}
