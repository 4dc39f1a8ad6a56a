/*
 * Opens an internal share record with the user key and a sharing identity from
 * ensureSharingIdentity, which gets the state holder and the key.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec

internal suspend fun openShareRecord(key: SecretKeySpec, record: InternalShareRecord, api: JaltaRoApi, sharingIdentityState: MutableState<SharingIdentity?>): OpenedInternalShare {
    return VaultCrypto.openInternalShare(key, JaltaRoModernUi.ensureSharingIdentity(api, sharingIdentityState, key), record)
}
