/*
 * Wraps openSharedItem as a (SharedCloudItem) -> Unit callback that can be passed where a click
 * handler is expected. Scope, share, API, activity, busy, notice and error come from the
 * constructor, and every other state argument is newly created on each call.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope

internal class OpenSharedItemRef(
    private val scope: CoroutineScope,
    private val openedShare: MutableState<OpenedInternalShare?>,
    private val api: JaltaRoApi,
    private val viewer: MutableState<ViewerState?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val activity: MainActivity,
    private val error: MutableState<String?>,
) : (SharedCloudItem) -> Unit {
    override fun invoke(item: SharedCloudItem) {
        // Nothing else holds the new viewer, video and master-key states, so the caller never sees
        // what openSharedItem writes to them; notice is passed in as the transfer state.
        openSharedItem(
            scope = scope,
            openedShare = openedShare,
            viewerPhotos = mutableStateOf(emptyList()),
            viewerIndex = mutableIntStateOf(0),
            viewerBytes = mutableStateOf(null),
            viewerError = mutableStateOf(null),
            viewerLoading = mutableStateOf(false),
            activity = activity,
            api = api,
            masterKey = mutableStateOf(null),
            transfer = notice,
            busy = busy,
            videoTitle = mutableStateOf(null),
            videoFile = mutableStateOf(null),
            error = error.retyped(),
            item = item
        )
    }
}
