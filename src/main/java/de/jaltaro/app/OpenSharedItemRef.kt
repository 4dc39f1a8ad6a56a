package de.jaltaro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Binds openSharedItem's dependencies once, so this object can be passed wherever a
 * (SharedCloudItem) -> Unit callback is expected.
 */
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
    /**
     * Only the item varies per call; everything else comes from the constructor.
     */
    override fun invoke(item: SharedCloudItem) {
        openSharedItem(
            scope = scope,
            openedShare = openedShare,
            api = api,
            viewer = viewer,
            busy = busy,
            notice = notice,
            activity = activity,
            error = error,
            item = item
        )
    }
}
