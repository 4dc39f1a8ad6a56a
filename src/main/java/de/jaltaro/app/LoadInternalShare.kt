/*
 * Decrypts an internal share record off the main thread, then puts either the opened share or a
 * friendly error message into Compose state and clears the busy flag.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadInternalShare(
    key: SecretKeySpec,
    record: InternalShareRecord,
    sharingIdentity: MutableState<SharingIdentity?>,
    openedShare: MutableState<OpenedInternalShare?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    runCatching {
        withContext(Dispatchers.Default) { openInternalShareRecord(key, record, sharingIdentity) }
    }.onSuccess { opened ->
        openedShare.value = opened
    }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    // Runs after both success and failure.
    busy.value = false
}
