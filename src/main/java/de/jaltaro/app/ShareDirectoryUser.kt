package de.jaltaro.app

import org.json.JSONObject

/**
 * An account that can receive shares; ready is false until it has a sharing identity.
 */
data class ShareDirectoryUser(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val publicKey: JSONObject?,
    val ready: Boolean,
)
