package de.jaltaro.app

import org.json.JSONObject

/**
 * The signed-in account, its vault envelope and its storage figures in bytes.
 */
data class SessionData(
    val user: JaltaRoUser,
    val vaultEnvelope: JSONObject,
    val usedBytes: Long,
    val quotaBytes: Long,
)
