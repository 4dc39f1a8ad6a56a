package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

/**
 * A received share after its manifest was decrypted with the share key.
 */
data class OpenedInternalShare(
    val record: InternalShareRecord,
    val rootName: String,
    val permission: String,
    val shareKey: SecretKeySpec,
    val entries: List<SharedCloudItem>,
)
