/*
 * Wraps openShare in a lambda for internal share records, binding the key, status, API and sharing
 * state so callers pass only the record.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope

/**
 * error and notice are both MutableState<String>, so swapping their positions in the call would
 * still compile.
 */
internal fun openShareHandler(
    scope: CoroutineScope,
    masterKey: MutableState<SecretKeySpec?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>,
    api: JaltaRoApi,
    sharingIdentity: MutableState<SharingIdentity?>,
    openedShare: MutableState<OpenedInternalShare?>,
): (InternalShareRecord) -> Unit = { item ->
    openShare(
        scope,
        masterKey,
        busy,
        error,
        notice,
        api,
        sharingIdentity,
        openedShare,
        item,
    )
}
