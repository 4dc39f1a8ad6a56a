/*
 * Client-side encryption for a vault: a password-derived key unwraps a 32-byte AES vault key, and
 * that key wraps a random per-item AES key. The item key seals the item's name and JSON metadata,
 * and together with an 8-byte nonce prefix it seals each file chunk. Every symmetric step uses
 * AES-GCM with a fixed role string as associated data, so a ciphertext only opens in the role it
 * was made for. Sharing adds an RSA key pair whose private half is stored sealed under the vault
 * key, plus a random 32-byte share key that encrypts a folder manifest holding the member items'
 * keys. unlockVault has to run first, because its result is the master key the other entry points
 * expect, and all binary fields travel as unpadded base64url inside JSON.
 */
package de.jaltaro.app

import java.nio.ByteBuffer
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object VaultCrypto {
    /**
     * A single SecureRandom supplies every key, IV and nonce prefix created here.
     */
    private val random = SecureRandom()

    /**
     * Each label is fed to GCM as associated data, so a ciphertext decrypted under a different
     * label fails authentication; changing any string makes all stored ciphertexts of that role
     * unreadable.
     */
    private const val VAULT_AAD = "jaltaro:v1:vault-key"
    private const val ITEM_KEY_AAD = "jaltaro:v1:item-key"
    private const val ITEM_NAME_AAD = "jaltaro:v1:item-name"
    private const val ITEM_METADATA_AAD = "jaltaro:v1:item-metadata"
    private const val SHARING_PRIVATE_AAD = "jaltaro:v1:sharing-private-key"
    private const val SHARED_FOLDER_AAD = "jaltaro:v2:folder-share"
    private const val SHARE_OWNER_AAD = "jaltaro:v2:owner-share-key"

    /**
     * Expects {v:1, kdf:{name,salt,iterations}, wrap:{name,iv,ciphertext}} and derives the
     * wrapping key with PBKDF2-HMAC-SHA256. The caller's password array is zeroed on the unwrap
     * path, so the caller must not reuse it afterwards.
     */
    fun unlockVault(password: CharArray, envelope: JSONObject): SecretKeySpec {
        // optInt yields 0 for a missing field, so an envelope without a version is rejected as
        // well.
        if (envelope.optInt("v") != 1) {
            throw IllegalArgumentException("Das Schlüsselformat wird nicht unterstützt.")
        }
        val kdf = envelope.getJSONObject("kdf")
        val wrap = envelope.getJSONObject("wrap")
        if (kdf.getString("name") != "PBKDF2" || wrap.getString("name") != "AES-256-GCM") {
            throw IllegalArgumentException("Das Schlüsselformat wird nicht unterstützt.")
        }

        val salt = fromBase64Url(kdf.getString("salt"))
        val iterations = kdf.getInt("iterations")
        // 256 is the derived key length in bits, which gives a 32-byte AES-256 wrapping key; the
        // iteration count is taken from the envelope as stored.
        val spec = PBEKeySpec(password, salt, iterations, 256)
        val derivedKey = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // clearPassword only clears the spec's internal copy; the caller's array is wiped in
            // the finally block further down.
            spec.clearPassword()
        }
        return try {
            val wrapKey = SecretKeySpec(derivedKey, "AES")
            val vaultKey = decrypt(
                key = wrapKey,
                ciphertext = fromBase64Url(wrap.getString("ciphertext")),
                iv = fromBase64Url(wrap.getString("iv")),
                aad = VAULT_AAD
            )
            // Even after the GCM tag verifies, a payload that is not exactly 32 bytes is refused
            // as a vault key.
            if (vaultKey.size != 32) {
                throw IllegalArgumentException("Der Tresorschlüssel ist ungültig.")
            }
            SecretKeySpec(vaultKey, "AES")
        } catch (e: Exception) {
            throw IllegalArgumentException("Der Tresor konnte nicht entsperrt werden. Prüfe dein Passwort.")
        } finally {
            // Wipe the derived key and the password from memory
            derivedKey.fill(0)
            password.fill('\u0000')
        }
    }

    /**
     * Two-level unwrap: the master key opens the item key stored under encryptedName.key, and that
     * item key opens the name and the metadata. openInternalShare also calls this with a share key
     * as masterKey for files uploaded into a share. The nonce prefix is returned without a length
     * check; the chunk functions check it.
     */
    fun openItem(
        masterKey: SecretKeySpec,
        encryptedName: JSONObject,
        encryptedMetadata: JSONObject
    ): OpenedItem {
        if (encryptedName.optInt("v") != 1 || encryptedMetadata.optInt("v") != 1) {
            throw IllegalArgumentException("Das Element verwendet ein unbekanntes Verschlüsselungsformat.")
        }

        val wrappedItemKey = encryptedName.getJSONObject("key")
        val encryptedNameValue = encryptedName.getJSONObject("value")
        val encryptedMetadataValue = encryptedMetadata.getJSONObject("value")

        val itemKey = SecretKeySpec(
            decrypt(
                key = masterKey,
                ciphertext = fromBase64Url(wrappedItemKey.getString("ciphertext")),
                iv = fromBase64Url(wrappedItemKey.getString("iv")),
                aad = ITEM_KEY_AAD
            ),
            "AES"
        )

        val itemName = String(
            decrypt(
                key = itemKey,
                ciphertext = fromBase64Url(encryptedNameValue.getString("ciphertext")),
                iv = fromBase64Url(encryptedNameValue.getString("iv")),
                aad = ITEM_NAME_AAD
            ),
            Charsets.UTF_8
        )
        // The decrypted metadata must be JSON object text, otherwise the JSONObject constructor
        // throws.
        val itemMetadata = JSONObject(
            String(
                decrypt(
                    key = itemKey,
                    ciphertext = fromBase64Url(encryptedMetadataValue.getString("ciphertext")),
                    iv = fromBase64Url(encryptedMetadataValue.getString("iv")),
                    aad = ITEM_METADATA_AAD
                ),
                Charsets.UTF_8
            )
        )

        return OpenedItem(
            name = itemName,
            metadata = itemMetadata,
            itemKey = itemKey,
            noncePrefix = fromBase64Url(encryptedMetadata.getString("noncePrefix"))
        )
    }

    /**
     * The IV is the 8-byte prefix followed by the 4-byte big-endian chunk index; for index 3 the
     * last four IV bytes are 00 00 00 03. The AAD carries both the index and chunkCount, so a
     * chunk moved to another position, or checked against a different chunk count, fails
     * authentication.
     */
    fun decryptFileChunk(item: CloudItem, encrypted: ByteArray, index: Int): ByteArray {
        // Exactly 8 + 4 bytes fill the 12-byte buffer; a longer prefix would overflow it and a
        // shorter one would produce a different IV than encryption used.
        if (item.noncePrefix.size != 8) {
            throw IllegalArgumentException("Der Datei-Nonce ist ungültig.")
        }
        val iv = ByteBuffer.allocate(12)
            .put(item.noncePrefix)
            .putInt(index)
            .array()
        return decrypt(
            key = item.itemKey,
            ciphertext = encrypted,
            iv = iv,
            aad = "jaltaro:v1:file-chunk:$index:${item.chunkCount}"
        )
    }

    /**
     * Uses the same IV and AAD layout as decryptFileChunk, so chunks written by the owner open
     * with the item key and nonce prefix carried in a share manifest.
     */
    fun decryptSharedFileChunk(item: SharedCloudItem, encrypted: ByteArray, index: Int): ByteArray {
        if (item.noncePrefix.size != 8) {
            throw IllegalArgumentException("Der Datei-Nonce ist ungültig.")
        }
        val iv = ByteBuffer.allocate(12)
            .put(item.noncePrefix)
            .putInt(index)
            .array()
        return decrypt(
            key = item.itemKey,
            ciphertext = encrypted,
            iv = iv,
            aad = "jaltaro:v1:file-chunk:$index:${item.chunkCount}"
        )
    }

    /**
     * Builds exactly the JSON shapes that openItem reads back. Each of the three encryptions gets
     * its own random 12-byte IV, which keeps the name and metadata IVs distinct under the shared
     * itemKey.
     */
    fun createItemEnvelope(masterKey: SecretKeySpec, name: String, metadata: JSONObject): CreatedItemEnvelope {
        val rawItemKey = randomBytes(32)
        val itemKey = SecretKeySpec(rawItemKey, "AES")
        // The nonce prefix is stored in plain form next to the metadata ciphertext, and openItem
        // returns it for chunk decryption.
        val noncePrefix = randomBytes(8)
        val wrapIv = randomBytes(12)
        val nameIv = randomBytes(12)
        val metadataIv = randomBytes(12)

        return CreatedItemEnvelope(
            itemKey = itemKey,
            noncePrefix = noncePrefix,
            encryptedName = JSONObject()
                .put("v", 1)
                .put("key", JSONObject()
                    .put("iv", toBase64Url(wrapIv))
                    .put("ciphertext", toBase64Url(encrypt(masterKey, rawItemKey, wrapIv, ITEM_KEY_AAD)))
                )
                .put("value", JSONObject()
                    .put("iv", toBase64Url(nameIv))
                    .put("ciphertext", toBase64Url(encrypt(itemKey, name.toByteArray(Charsets.UTF_8), nameIv, ITEM_NAME_AAD)))
                ),
            encryptedMetadata = JSONObject()
                .put("v", 1)
                .put("value", JSONObject()
                    .put("iv", toBase64Url(metadataIv))
                    .put("ciphertext", toBase64Url(
                        encrypt(itemKey, metadata.toString().toByteArray(Charsets.UTF_8), metadataIv, ITEM_METADATA_AAD)
                    ))
                )
                .put("noncePrefix", toBase64Url(noncePrefix))
        )
    }

    /**
     * Mirrors decryptFileChunk. totalChunks must equal the chunkCount later stored for the item,
     * otherwise decryption's AAD will not match. Each index must be used once per item, because
     * the IV depends only on the prefix and the index.
     */
    fun encryptFileChunk(envelope: CreatedItemEnvelope, plaintext: ByteArray, index: Int, totalChunks: Int): ByteArray {
        val iv = ByteBuffer.allocate(12)
            .put(envelope.noncePrefix)
            .putInt(index)
            .array()
        return encrypt(
            key = envelope.itemKey,
            plaintext = plaintext,
            iv = iv,
            aad = "jaltaro:v1:file-chunk:$index:$totalChunks"
        )
    }

    /**
     * Generates an RSA-2048 pair. The public key is published as base64url X.509
     * SubjectPublicKeyInfo, and the PKCS#8 private key is sealed under the master key with
     * SHARING_PRIVATE_AAD, which is the form openInternalShare unseals.
     */
    fun createSharingIdentity(masterKey: SecretKeySpec): SharingIdentityMaterial {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(2048)
        val keyPair = keyPairGenerator.generateKeyPair()
        val privateIv = randomBytes(12)
        val encryptedPrivateKey = encrypt(
            key = masterKey,
            plaintext = keyPair.private.encoded,
            iv = privateIv,
            aad = SHARING_PRIVATE_AAD
        )
        return SharingIdentityMaterial(
            publicKey = JSONObject()
                .put("v", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("spki", toBase64Url(keyPair.public.encoded)),
            privateEnvelope = JSONObject()
                .put("v", 1)
                .put("algorithm", "RSA-OAEP-256")
                .put("iv", toBase64Url(privateIv))
                .put("ciphertext", toBase64Url(encryptedPrivateKey))
        )
    }

    /**
     * Only a 32-byte key and a recipient envelope labelled RSA-OAEP-256 are accepted. With a
     * 2048-bit key and SHA-256, OAEP can hold up to 256 − 2·32 − 2 = 190 bytes, so the 32-byte
     * share key fits.
     */
    fun sealInternalShareSecret(publicKeyEnvelope: JSONObject, shareKey: ByteArray): JSONObject {
        if (shareKey.size != 32 || publicKeyEnvelope.optString("algorithm") != "RSA-OAEP-256") {
            throw IllegalArgumentException("Der Freigabeschlüssel ist ungültig.")
        }
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(fromBase64Url(publicKeyEnvelope.getString("spki"))))
        return JSONObject()
            .put("v", 1)
            .put("algorithm", "RSA-OAEP-256")
            .put("ciphertext", toBase64Url(rsaCipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(shareKey)))
    }

    /**
     * The manifest lists each entry's plaintext name, metadata and raw item key, so anyone who
     * holds the share key can decrypt those items' chunks without the master key. The share key is
     * returned three ways: as a key object, as base64url text, and sealed for the owner.
     */
    fun createFolderShare(
        masterKey: SecretKeySpec,
        rootName: String,
        entries: List<Pair<String, CloudItem>>,
        permission: String
    ): FolderShareMaterial {
        val shareKeyBytes = randomBytes(32)
        val shareKey = SecretKeySpec(shareKeyBytes, "AES")
        // Any permission other than "upload" is stored as "read"; openInternalShare checks version
        // 2 and kind "folder".
        val manifest = JSONObject()
            .put("v", 2)
            .put("kind", "folder")
            .put("rootName", rootName)
            .put("permission", if (permission == "upload") "upload" else "read")
            .put("entries", JSONArray().apply {
                entries.forEach { (path, item) ->
                    put(JSONObject()
                        .put("id", item.id)
                        .put("path", path)
                        .put("kind", item.kind)
                        .put("name", item.name)
                        .put("metadata", item.metadata)
                        .put("totalSize", item.size)
                        .put("chunkCount", item.chunkCount)
                        .put("itemKey", toBase64Url(item.itemKey.encoded))
                        .put("noncePrefix", toBase64Url(item.noncePrefix))
                    )
                }
            })
        val manifestIv = randomBytes(12)
        // This outer envelope has version 1, which is separate from the manifest's own version 2.
        val encryptedManifest = JSONObject()
            .put("v", 1)
            .put("iv", toBase64Url(manifestIv))
            .put("ciphertext", toBase64Url(
                encrypt(shareKey, manifest.toString().toByteArray(Charsets.UTF_8), manifestIv, SHARED_FOLDER_AAD)
            ))
        val ownerIv = randomBytes(12)
        // Sealing the share key under the master key lets the owner recover it later from the
        // vault key alone.
        val ownerEnvelope = JSONObject()
            .put("v", 1)
            .put("iv", toBase64Url(ownerIv))
            .put("ciphertext", toBase64Url(
                encrypt(masterKey, shareKeyBytes, ownerIv, SHARE_OWNER_AAD)
            ))
        return FolderShareMaterial(
            shareKey = shareKey,
            shareKeyText = toBase64Url(shareKeyBytes),
            encryptedManifest = encryptedManifest,
            ownerSecret = ownerEnvelope
        )
    }

    /**
     * Runs the chain master key → RSA private key → share key → manifest → entries, then appends
     * files uploaded into the share. A missing private envelope raises IllegalStateException; any
     * decryption failure propagates unchanged.
     */
    fun openInternalShare(masterKey: SecretKeySpec, identity: SharingIdentity, record: InternalShareRecord): OpenedInternalShare {
        val privateEnvelope = identity.privateEnvelope
            ?: throw IllegalStateException("Der private Freigabeschlüssel fehlt.")
        val privateKeyBytes = decrypt(
            key = masterKey,
            ciphertext = fromBase64Url(privateEnvelope.getString("ciphertext")),
            iv = fromBase64Url(privateEnvelope.getString("iv")),
            aad = SHARING_PRIVATE_AAD
        )
        val privateKey = KeyFactory.getInstance("RSA")
            .generatePrivate(PKCS8EncodedKeySpec(privateKeyBytes))
        val shareKeyBytes = rsaCipher(Cipher.DECRYPT_MODE, privateKey)
            .doFinal(fromBase64Url(record.sealedSecret.getString("ciphertext")))
        // RSA-OAEP only proves the padding is valid, so the recovered secret's length is checked
        // separately.
        if (shareKeyBytes.size != 32) {
            throw IllegalArgumentException("Der interne Freigabeschlüssel ist ungültig.")
        }
        val shareKey = SecretKeySpec(shareKeyBytes, "AES")
        val manifest = JSONObject(String(decrypt(
            key = shareKey,
            ciphertext = fromBase64Url(record.encryptedManifest.getString("ciphertext")),
            iv = fromBase64Url(record.encryptedManifest.getString("iv")),
            aad = SHARED_FOLDER_AAD
        ), Charsets.UTF_8))
        // The version and kind are checked only after GCM has authenticated the manifest.
        if (manifest.optInt("v") != 2 || manifest.optString("kind") != "folder") {
            throw IllegalArgumentException("Das Freigabemanifest ist ungültig.")
        }
        // A missing path becomes "", a missing kind becomes "file", and the MIME type falls back
        // to application/octet-stream when either the metadata object or its mime field is absent.
        val entries = manifest.getJSONArray("entries").let { array ->
            buildList {
                for (index in 0 until array.length()) {
                    val entry = array.getJSONObject(index)
                    add(SharedCloudItem(
                        id = entry.getString("id"),
                        path = entry.optString("path"),
                        kind = entry.optString("kind", "file"),
                        name = entry.getString("name"),
                        mime = entry.optJSONObject("metadata")?.optString("mime", "application/octet-stream")
                            ?: "application/octet-stream",
                        size = entry.optLong("totalSize"),
                        chunkCount = entry.optInt("chunkCount"),
                        itemKey = SecretKeySpec(fromBase64Url(entry.getString("itemKey")), "AES"),
                        noncePrefix = fromBase64Url(entry.getString("noncePrefix"))
                    ))
                }
            }
        }
        // Files uploaded into the share sit at its top level, each sealed under the share key.
        val uploads = (0 until record.files.length()).map { index ->
            val file = record.files.getJSONObject(index)
            val opened = openItem(shareKey, file.getJSONObject("encryptedName"), file.getJSONObject("encryptedMetadata"))
            // The positional arguments follow the order id, path, kind, name, mime, size,
            // chunkCount, itemKey, noncePrefix, so an uploaded file uses its decrypted name as
            // both its path and its name.
            SharedCloudItem(file.getString("id"), opened.name, "file", opened.name, opened.metadata.optString("mime", "application/octet-stream"),
                file.optLong("totalSize"), file.optInt("chunkCount"), opened.itemKey, opened.noncePrefix)
        }
        // The result lists manifest entries first and uploads after them; rootName and permission
        // fall back to defaults when absent.
        return OpenedInternalShare(
            record = record,
            rootName = manifest.optString("rootName", "Freigegebener Ordner"),
            permission = manifest.optString("permission", "read"),
            shareKey = shareKey,
            entries = entries + uploads
        )
    }

    /**
     * Produces 64 lowercase hex characters, two per byte; Java formats a negative byte as
     * unsigned, so the byte 0xff becomes "ff".
     */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * A new Cipher is created on each call. The AAD must be supplied before doFinal, and the
     * 16-byte tag is appended, so the output is 16 bytes longer than the plaintext.
     */
    private fun encrypt(key: SecretKeySpec, plaintext: ByteArray, iv: ByteArray, aad: String): ByteArray {
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray(Charsets.UTF_8))
            doFinal(plaintext)
        }
    }

    /**
     * doFinal verifies the tag before it returns anything; a wrong key, IV or AAD, or altered
     * bytes, throw AEADBadTagException instead of yielding partial plaintext.
     */
    private fun decrypt(key: SecretKeySpec, ciphertext: ByteArray, iv: ByteArray, aad: String): ByteArray {
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(aad.toByteArray(Charsets.UTF_8))
            doFinal(ciphertext)
        }
    }

    /**
     * Passing the OAEP spec explicitly pins both the digest and MGF1 to SHA-256, instead of
     * leaving MGF1 to the provider default, so both sides agree on the parameters.
     */
    private fun rsaCipher(mode: Int, key: Key): Cipher =
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
            init(mode, key, OAEPParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                PSource.PSpecified.DEFAULT
            ))
        }

    /**
     * The URL decoder accepts input with or without padding and throws IllegalArgumentException on
     * characters outside the URL-safe alphabet.
     */
    private fun fromBase64Url(value: String): ByteArray = Base64.getUrlDecoder().decode(value)

    /**
     * Output has no padding, so a 32-byte key encodes to 43 characters and a 12-byte IV to 16.
     */
    private fun toBase64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    /**
     * Returns a freshly allocated array filled from the shared SecureRandom.
     */
    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
