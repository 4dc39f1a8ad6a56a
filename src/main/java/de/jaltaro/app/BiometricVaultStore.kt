/*
 * Keeps a 32-byte AES master key for each user, encrypted under an Android Keystore AES-GCM key
 * that needs user authentication for every use. The IV and ciphertext go into private shared
 * preferences. Enrollment and unlock each take two steps: prepare returns a Cipher that the user
 * must authenticate before the matching finish call runs doFinal. The Keystore alias and both
 * preference names are derived from a hash of the user id.
 */
package de.jaltaro.app

import android.app.KeyguardManager
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class BiometricVaultStore(private val context: Context) {
    data class Enrollment(val cipher: Cipher, val userId: String)
    data class Unlock(val cipher: Cipher, val userId: String)

    private val preferences = context.getSharedPreferences("jaltaro_biometric_v1", Context.MODE_PRIVATE)
    /**
     * The AndroidKeyStore instance must be loaded before aliases can be queried or read.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun isSupported(): Boolean {
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A missing KeyguardManager counts as unsupported.
        return keyguard?.isDeviceSecure == true
    }

    fun isEnabled(userId: String): Boolean {
        // Half an enrollment, such as stored data whose key was deleted, counts as disabled.
        return preferences.contains(ivKey(userId)) && keyStore.containsAlias(alias(userId))
    }

    fun prepareEnrollment(userId: String): Enrollment {
        // Wipes the old key and data first, so old ciphertext is never paired with the new key.
        clear(userId)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias(userId),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationValidityDurationSeconds(-1)
                .setInvalidatedByBiometricEnrollment(true)
                .build(),
        )
        val key = generator.generateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher creates one, which finishEnrollment reads back.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Enrollment(cipher, userId)
    }

    fun finishEnrollment(enrollment: Enrollment, masterKey: SecretKeySpec) {
        // GCM appends a 16-byte tag, so a 32-byte key becomes 48 bytes.
        val encrypted = enrollment.cipher.doFinal(masterKey.encoded)
        preferences.edit()
            .putString(ivKey(enrollment.userId), encode(enrollment.cipher.iv))
            .putString(dataKey(enrollment.userId), encode(encrypted))
            .apply()
    }

    fun prepareUnlock(userId: String): Unlock? {
        val iv = preferences.getString(ivKey(userId), null)?.let(::decode) ?: return null
        val key = keyStore.getKey(alias(userId), null) as? SecretKey ?: return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match the tag written at enrollment.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            Unlock(cipher, userId)
        } catch (_: Exception) {
            clear(userId)
            null
        }
    }

    fun finishUnlock(unlock: Unlock): SecretKeySpec {
        val encrypted = preferences.getString(dataKey(unlock.userId), null)?.let(::decode)
            ?: error("Die Fingerabdruck-Anmeldung muss neu eingerichtet werden.")
        // GCM checks the tag, and changed data makes doFinal throw.
        val decrypted = unlock.cipher.doFinal(encrypted)
        require(decrypted.size == 32) { "Der gespeicherte Tresorschlüssel ist ungültig." }
        return SecretKeySpec(decrypted, "AES")
    }

    fun clear(userId: String) {
        preferences.edit().remove(ivKey(userId)).remove(dataKey(userId)).apply()
        // Errors from deleting a missing alias are ignored.
        runCatching { keyStore.deleteEntry(alias(userId)) }
    }

    // Keystore alias built from the first 12 bytes of the SHA-256 of the user id, hex-encoded.
    private fun alias(userId: String): String {
        // Twelve bytes give a 24-character hex suffix, for example byte -1 becomes "ff".
        val digest = MessageDigest.getInstance("SHA-256").digest(userId.toByteArray()).take(12)
        return "jaltaro-vault-" + digest.joinToString("") { "%02x".format(it) }
    }
    private fun ivKey(userId: String) = "iv_${alias(userId)}"
    private fun dataKey(userId: String) = "data_${alias(userId)}"
    private fun encode(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun decode(value: String) = Base64.decode(value, Base64.NO_WRAP)
}
