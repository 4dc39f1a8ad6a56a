package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts goFolderBack to a no-argument function type so it can be passed as a plain callback.
 */
private class GoFolderBackAction(
    private val breadcrumbs: SnapshotStateList<Pair<String?, String?>>,
    private val scope: CoroutineScope,
    private val fileTitle: MutableState<String?>,
    private val masterKey: MutableState<SecretKeySpec?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: JaltaRoApi,
    private val cloudItems: SnapshotStateList<CloudItem>,
    private val currentParent: MutableState<String?>,
) : () -> Unit {
    /**
     * Reads the states only when invoked, so it sees their current values.
     */
    override fun invoke() {
        goFolderBack(breadcrumbs, scope, fileTitle, masterKey, busy, error, api, cloudItems, currentParent)
    }
}
