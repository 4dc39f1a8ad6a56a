/*
 * Turns openPersonal into a one-argument click handler for a CloudItem, handing over the browser
 * state held in its fields and fresh, unshared state for every other parameter.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope

internal class OpenPersonalAction(
    private val breadcrumbs: SnapshotStateList<Pair<String?, String?>>,
    private val cloudItems: SnapshotStateList<CloudItem>,
    private val scope: CoroutineScope,
    private val fileTitle: MutableState<String?>,
    private val masterKey: MutableState<SecretKeySpec?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: JaltaRoApi,
    private val currentParent: MutableState<String?>,
    private val viewer: MutableState<ViewerState>,
    private val notice: MutableState<String?>,
    private val activity: MainActivity,
) : (CloudItem) -> Unit {
    override fun invoke(item: CloudItem) {
        // Generics are erased, so the breadcrumb cast checks nothing and passes the same list,
        // letting openPersonal's changes show in the trail; the states made here with
        // mutableStateOf, and the new ModernAutoVaultStore, are built on every click and seen by
        // no one else.
        openPersonal(
            @Suppress("UNCHECKED_CAST") (breadcrumbs as SnapshotStateList<Pair<String, String>>), cloudItems, scope, masterKey, mutableStateOf("active"), fileTitle.retyped(), busy, error.retyped(),
            notice.retyped(), api, currentParent, mutableStateOf(ModernScreen.FILES), ModernAutoVaultStore(activity), mutableStateOf(null),
            mutableStateOf(emptyList()), mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), activity,
            notice, mutableStateOf(null), mutableStateOf(null), item,
        )
    }
}
