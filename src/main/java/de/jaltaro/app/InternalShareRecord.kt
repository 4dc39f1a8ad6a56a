/*
 * One share entry: owner, permission, encrypted manifest, sealed secret, file list, and creation
 * and expiry times.
 */
package de.jaltaro.app

import org.json.JSONArray
import org.json.JSONObject

data class InternalShareRecord(
    val id: String,
    val ownerName: String,
    val ownerEmail: String,
    val permission: String,
    val encryptedManifest: JSONObject,
    val sealedSecret: JSONObject,
    val files: JSONArray,
    val createdAt: Long,
    val expiresAt: Long
)
