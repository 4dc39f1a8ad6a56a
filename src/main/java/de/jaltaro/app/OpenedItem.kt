package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * A decrypted item name and metadata with the item key and nonce prefix for its chunks.
 */
class OpenedItem(
    val name: String,
    val metadata: JSONObject,
    val itemKey: SecretKeySpec,
    val noncePrefix: ByteArray,
)
