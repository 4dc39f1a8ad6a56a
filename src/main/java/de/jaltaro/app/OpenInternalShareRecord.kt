/*
 * Decrypts a share record with the given key and the current sharing identity.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec

fun openInternalShareRecord(
    key: SecretKeySpec,
    record: InternalShareRecord,
    sharingIdentity: MutableState<SharingIdentity?>
): OpenedInternalShare {
    // Throws IllegalArgumentException while no sharing identity is loaded.
    return VaultCrypto.openInternalShare(key, requireNotNull(sharingIdentity.value), record)
}
