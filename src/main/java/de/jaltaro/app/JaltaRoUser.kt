package de.jaltaro.app

/**
 * role is "owner", "admin" or "member" as the server sends it.
 */
data class JaltaRoUser(
    val id: String,
    val email: String,
    val displayName: String,
    val role: String,
    val quotaBytes: Long,
    val twoFactorEnabled: Boolean,
)
