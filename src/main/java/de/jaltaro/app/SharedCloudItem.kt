/*
 * Bundles a shared item's metadata with its SecretKeySpec key and nonce prefix bytes.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

data class SharedCloudItem(
    val id: String,
    val path: String,
    val kind: String,
    val name: String,
    val mime: String,
    val size: Long,
    val chunkCount: Int,
    val itemKey: SecretKeySpec,
    val noncePrefix: ByteArray
)
