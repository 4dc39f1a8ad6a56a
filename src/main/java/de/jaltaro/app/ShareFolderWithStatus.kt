/*
 * Runs the folder share and reports the outcome through notice, error and busy state.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

import javax.crypto.spec.SecretKeySpec

suspend fun shareFolderWithStatus(
    api: JaltaRoApi,
    folder: CloudItem,
    key: SecretKeySpec,
    permission: String,
    selected: List<ShareDirectoryUser>,
    notice: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    runCatching { shareFolderSecurely(api, folder, key, permission, selected) }
        .onSuccess { notice.value = "Der Ordner wurde sicher für ${selected.size} Konto/Konten freigegeben." }
        .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    // Busy is reset only here, after either outcome; this function never sets it to true.
    busy.value = false
}
