/*
 * Downloads one file of an opened internal share into memory and shows each progress callback's
 * counts as a German status string in the UI state.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

internal suspend fun downloadSharedItemBytes(api: JaltaRoApi, activeShare: OpenedInternalShare, item: SharedCloudItem, transferState: MutableState<String>): ByteArray {
    return api.downloadInternalSharedFile(activeShare.record.id, item) { p, total ->
        transferState.value = "Entschlüsseln · $p/$total"
    }
}
