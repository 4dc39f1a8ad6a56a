/*
 * Decrypts a cloud item straight into a new temp file in the app cache and shows the running
 * progress through transfer.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import java.io.File
import javax.crypto.spec.SecretKeySpec

internal suspend fun downloadVideoToFile(
    activity: MainActivity,
    item: CloudItem,
    key: SecretKeySpec,
    api: JaltaRoApi,
    transfer: MutableState<String>,
): File {
    // createTempFile adds a unique part to the name, so two downloads at once get separate files.
    val output = File.createTempFile(
        "pc-video-",
        ".tmp",
        activity.cacheDir,
    )

    return api.downloadAndDecryptToFile(
        item,
        output,
    ) { processed, total ->
        transfer.value = "Video entschlüsseln · $processed/$total"
    }
}
