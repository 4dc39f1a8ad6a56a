/*
 * Fetches an item from an opened internal share by its record id and writes decryption progress
 * into notice.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

fun downloadSharedItem(
    api: JaltaRoApi,
    activeShare: OpenedInternalShare,
    item: SharedCloudItem,
    notice: MutableState<String>
): ByteArray = api.downloadInternalSharedFile(activeShare.record.id, item) { done, total -> notice.value = "Entschlüsseln: $done von $total" }
