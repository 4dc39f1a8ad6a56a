package de.jaltaro.app

import android.content.Context
import android.util.Base64
import javax.crypto.spec.SecretKeySpec

/**
 * The vault key kept on this device for one account, so that a restored session and the backup
 * can open the files without asking for the password.
 */
class ModernAutoVaultStore(context: Context) {
    private val preferences = context.getSharedPreferences("jaltaro_auto_vault", Context.MODE_PRIVATE)

    fun save(userId: String, key: SecretKeySpec) {
        preferences.edit().clear().putString(userId, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).commit()
    }

    fun load(userId: String): SecretKeySpec? =
        preferences.getString(userId, null)?.let { SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), "AES") }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
