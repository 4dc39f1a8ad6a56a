/*
 * Bundles a new item's key and nonce prefix with its encrypted name and metadata.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

data class CreatedItemEnvelope(
    val itemKey: SecretKeySpec,
    val noncePrefix: ByteArray,
    val encryptedName: JSONObject,
    val encryptedMetadata: JSONObject,
)
