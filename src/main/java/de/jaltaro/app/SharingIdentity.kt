/*
 * Pairs a public key with a private envelope, each optional JSON.
 */
package de.jaltaro.app

import org.json.JSONObject

data class SharingIdentity(
    val publicKey: JSONObject?,
    val privateEnvelope: JSONObject?
)
