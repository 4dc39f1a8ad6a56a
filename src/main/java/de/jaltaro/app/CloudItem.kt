/*
 * Holds one stored entry's fields together with its own AES key and nonce prefix. Generated
 * equality compares noncePrefix by reference because it is a ByteArray.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class CloudItem(
    val id: String,
    val parentId: String?,
    val kind: String,
    val name: String,
    val mime: String,
    val metadata: JSONObject,
    val size: Long,
    val favorite: Boolean,
    val updatedAt: Long,
    val chunkCount: Int,
    val itemKey: SecretKeySpec,
    val noncePrefix: ByteArray,
)
