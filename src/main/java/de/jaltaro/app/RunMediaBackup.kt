/*
 * Backs up photos and videos from a document tree. Document IDs already recorded in the "uploaded"
 * preference set are skipped. Each remaining file is read into memory and uploaded. The preference
 * set is saved after every upload. The outcome is then reported through the shared notice or error
 * states.
 */
package de.jaltaro.app

import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runMediaBackup(
        backupPreferences: SharedPreferences,
        activity: MainActivity,
        tree: String,
        api: JaltaRoApi,
        key: SecretKeySpec,
        transfer: MutableState<String>,
        notice: MutableState<String>,
        scope: CoroutineScope,
        fileView: MutableState<String>,
        fileTitle: MutableState<String>,
        masterKey: MutableState<SecretKeySpec?>,
        busy: MutableState<Boolean>,
        error: MutableState<String>,
        cloudItems: SnapshotStateList<CloudItem>,
        currentParentId: MutableState<String?>,
        screen: MutableState<ModernScreen>,
        autoVaultStore: ModernAutoVaultStore,
        session: MutableState<SessionData?>,
    ) {
        // Any exception stops the loop and goes to onFailure, but uploads already finished stay
        // recorded because the set is saved after each one.
        runCatching {
            // A mutable copy is made because the set returned by getStringSet must not be modified
            // in place.
            val uploadedKeys =
                    backupPreferences.getStringSet("uploaded", emptySet())
                            .orEmpty()
                            .toMutableSet()
            val candidates =
                    withContext(Dispatchers.IO) {
                                JaltaRoModernUi.modernTreeMedia(activity, Uri.parse(tree))
                            }
                            .filterNot { uploadedKeys.contains(it.documentId) }
            var backedUp = 0
            candidates.forEachIndexed { index, media ->
                // A file whose listed size is over 250 MB is skipped before it is read.
                if (media.size > 250 * 1024 * 1024) return@forEachIndexed
                val content =
                        withContext(Dispatchers.IO) {
                            activity.contentResolver.openInputStream(media.uri)?.use {
                                // Only a file listed at 250 MB or less, or with no size, is read whole here.
                                it.readBytes()
                            }
                                    ?: throw IllegalStateException("${media.name} konnte nicht gelesen werden")
                        }
                // Files larger than 250 MB are skipped and not marked as uploaded.
                if (content.size <= 250 * 1024 * 1024) {
                    // For example, with three new files and one of them at 300 MB, two are
                    // uploaded and the count is 2.
                    withContext(Dispatchers.IO) {
                        uploadBackupEntry(api, media, content, key, index, candidates, transfer)
                    }
                    uploadedKeys.add(media.documentId)
                    backedUp++
                    backupPreferences.edit().putStringSet("uploaded", uploadedKeys.toSet()).apply()
                }
            }
            // Counts only the files uploaded, not those skipped for size.
            backedUp
        }
                .onSuccess { count ->
                    notice.value =
                            if (count == 0) "Foto-Backup ist aktuell."
                            else "$count neue Fotos/Videos wurden gesichert."
                }
                .onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
        // These run after success and failure alike, so the progress text and busy flag are always
        // reset.
        transfer.value = ""
        busy.value = false
    }
