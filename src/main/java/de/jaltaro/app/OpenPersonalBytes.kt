/*
 * Returns a personal file's bytes, reading the offline copy first and downloading only when that
 * read yields null.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec

internal suspend fun openPersonalBytes(activity: MainActivity, item: CloudItem, key: SecretKeySpec, api: JaltaRoApi, transferState: MutableState<String>): ByteArray {
    // Freshly downloaded bytes are saved offline under the item id and key.
    return JaltaRoModernUi.modernOfflineRead(activity, item.id, key) ?: api.downloadAndDecrypt(item) { p, total ->
        transferState.value = "Entschlüsseln · $p/$total"
    }.also { bytes -> JaltaRoModernUi.modernOfflineSave(activity, item.id, key, bytes) }
}
