/*
 * Prepares the sharing identity, the folder's entries and an encrypted folder share, then asks the
 * server for an invitation link. All of this runs on the IO dispatcher. The returned link is
 * offered through the system share sheet. Failures become a friendly message in the error state,
 * and the busy flag is cleared at the end.
 */
package de.jaltaro.app

import android.content.Intent
import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.ensureSharingIdentity
import de.jaltaro.app.JaltaRoModernUi.modernCreateFolderInvitation
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates a folder invitation link and hands it to the system share sheet.
internal suspend fun sendInviteLink(
    key: SecretKeySpec,
    api: JaltaRoApi,
    folder: CloudItem,
    permission: String,
    duration: String,
    sharingIdentity: MutableState<SharingIdentity?>,
    activity: MainActivity,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            // Called only for its effect, so that a sharing identity exists before the invitation
            // is created; its result is not used.
            ensureSharingIdentity(api, sharingIdentity, key)
            // The folder's entries are collected with the same key that then builds the share.
            val entries = api.collectFolderEntries(folder, key)
            val share = VaultCrypto.createFolderShare(key, folder.name, entries, permission)
            // The link this call returns becomes the result of withContext and is handed to
            // onSuccess.
            modernCreateFolderInvitation(
                api,
                folder,
                entries,
                share,
                permission,
                duration,
            )
        }
    }.onSuccess { link ->
        notice.value = "Einladungslink wurde erstellt."
        // The link is sent as plain text, with a fixed subject line for apps that use one.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Dateihafen-Ordnerfreigabe")
            putExtra(Intent.EXTRA_TEXT, link)
        }
        // The chooser lets the user pick the app that sends the link.
        activity.startActivity(Intent.createChooser(send, "Einladungslink senden"))
    }.onFailure { error.value = it.modernFriendly() }
    // Reached after either the success or the failure handler has run.
    busy.value = false
}
