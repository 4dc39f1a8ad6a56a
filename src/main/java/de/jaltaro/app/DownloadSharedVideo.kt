/*
 * Downloads a shared video into a new temporary cache file instead of a byte array, and reports
 * its progress to the UI.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun downloadSharedVideo(api: JaltaRoApi, activeShare: OpenedInternalShare, item: SharedCloudItem, transferState: MutableState<String>, activity: MainActivity): File {
    // createTempFile picks a unique name inside cacheDir.
    val target = File.createTempFile("pc-video-", ".tmp", activity.cacheDir)
    return api.downloadInternalSharedFileToFile(activeShare.record.id, item, target) { p, total ->
        transferState.value = "Video entschlüsseln · $p/$total"
    }
}
