/*
 * Uploads one local media entry, encrypted with the given key, as part of a backup batch.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec

internal suspend fun uploadBackupEntry(api: JaltaRoApi, entry: ModernLocalMedia, bytes: ByteArray, key: SecretKeySpec, index: Int, pending: List<ModernLocalMedia>, transferState: MutableState<String>) {
    // The count is one-based, so index 0 of 5 pending shows Backup 1/5.
    api.uploadFile(null, entry.name, entry.mime, bytes, key) { p, total ->
        transferState.value = "Backup ${index + 1}/${pending.size} · $p/$total"
    }
}
