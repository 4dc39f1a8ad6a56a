/*
 * Opens a received share record on the IO dispatcher and puts the result into openedShare, or a
 * friendly text into error. busy covers the whole call, and earlier error and notice texts are
 * cleared first.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Decrypts a received share with this account's sharing identity and shows it. */
internal fun openShare(
    scope: CoroutineScope,
    masterKey: MutableState<SecretKeySpec?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    api: JaltaRoApi,
    sharingIdentity: MutableState<SharingIdentity?>,
    openedShare: MutableState<OpenedInternalShare?>,
    item: InternalShareRecord,
) {
    // Without a master key the call returns before any state changes.
    val key = masterKey.value ?: return
    busy.value = true
    error.value = ""
    notice.value = ""
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { openShareRecord(key, item, api, sharingIdentity) } }
            .onSuccess { openedShare.value = it }
            .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
        // runCatching holds every failure, so this line runs after either outcome.
        busy.value = false
    }
}
