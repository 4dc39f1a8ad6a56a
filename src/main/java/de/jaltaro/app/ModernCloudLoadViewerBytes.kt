/*
 * Gets decrypted image bytes for the viewer, and the photo kind decides where they come from.
 * Personal photos are read from the offline store when there, or else downloaded, decrypted and
 * saved there. Shared photos are always downloaded by share record id and are not stored.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.modernOfflineRead
import de.jaltaro.app.JaltaRoModernUi.modernOfflineSave
import javax.crypto.spec.SecretKeySpec

internal suspend fun loadViewerBytes(
    photo: ModernPhoto,
    activity: MainActivity,
    api: JaltaRoApi,
    masterKey: MutableState<SecretKeySpec?>,
    transfer: MutableState<String>,
): ByteArray {
    return when (photo) {
        is ModernPhoto.Personal -> {
            // requireNotNull throws IllegalArgumentException when no master key is loaded.
            val key = requireNotNull(masterKey.value)

            modernOfflineRead(activity, photo.item.id, key)
                ?: api.downloadAndDecrypt(photo.item) { processed, total ->
                    transfer.value = "Bild wird entschlüsselt · $processed/$total"
                }.also {
                    modernOfflineSave(activity, photo.item.id, key, it)
                }
        }

        is ModernPhoto.Shared -> {
            api.downloadInternalSharedFile(
                photo.share.record.id,
                photo.item,
            ) { processed, total ->
                transfer.value = "Bild wird entschlüsselt · $processed/$total"
            }
        }
    }
}
