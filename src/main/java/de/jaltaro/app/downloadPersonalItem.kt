/*
 * Downloads and decrypts a personal item, turning each done/total progress callback into a notice
 * text.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

fun downloadPersonalItem(
    api: JaltaRoApi,
    item: CloudItem,
    notice: MutableState<String>
): ByteArray = api.downloadAndDecrypt(item) { done, total -> notice.value = "Entschlüsseln: $done von $total" }
