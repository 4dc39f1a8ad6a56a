/*
 * Bundles a folder share's secret key, its text form, encrypted manifest and owner secret.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

data class FolderShareMaterial(
    val shareKey: SecretKeySpec,
    val shareKeyText: String,
    val encryptedManifest: JSONObject,
    val ownerSecret: JSONObject
)
