package de.jaltaro.app

import org.json.JSONObject

/**
 * A share this account made, with the accounts that receive it; folder holds the shared folder's
 * encrypted name and metadata.
 */
data class ModernOwnedShare(
    val id: String,
    val itemId: String,
    val permission: String,
    val recipients: List<ShareDirectoryUser>,
    val createdAt: Long,
    val expiresAt: Long,
    val folder: JSONObject?,
)
