/*
 * Holds a public key and private envelope, both required JSON objects.
 */
package de.jaltaro.app

import org.json.JSONObject

data class SharingIdentityMaterial(
    val publicKey: JSONObject,
    val privateEnvelope: JSONObject
)
