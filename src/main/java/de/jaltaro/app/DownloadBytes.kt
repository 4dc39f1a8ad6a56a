/*
 * Fetches and decrypts one cloud item, putting a German block-progress message into the shared
 * status state.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

suspend fun downloadBytes(
    api: JaltaRoApi,
    item: CloudItem,
    transferStatus: MutableState<String>
): ByteArray {
    return api.downloadAndDecrypt(item) { done, total ->
        transferStatus.value = "Entschlüsseln: $done von $total Blöcken"
    }
}
