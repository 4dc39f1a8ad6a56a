/*
 * Gathers formatting helpers, Compose pieces of the file and administration screens, and server
 * calls that go through modernApiJson with the stored session. Invitation links are built by
 * modernCreateFolderInvitation and read back by modernIncomingInvite, so both depend on
 * INVITE_BASE and on the fragment having three parts separated by dots. Offline copies are sealed
 * and opened with AES-GCM under the vault key, with the item id as associated data, so a copy only
 * opens under the same id and key. The Legacy functions take untyped values and cast them to the
 * app's types. LegacyUploadResult always ends by calling FileOperations.completeUpload.
 */
package de.jaltaro.app

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.jaltaro.app.update.FileSizeFormat
import de.jaltaro.app.update.FileRow
import java.io.File
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Shared pieces of the app's screens and the server calls that have no method on JaltaRoApi. */
object JaltaRoModernUi {
    val ModernBlue = Color(0xFF2563EB)
    val ModernSuccess = Color(0xFF1E8E5A)
    /**
     * This value is the prefix of every link that is created and also the test in
     * modernIncomingInvite, so changing it makes links created earlier parse to null.
     */
    private const val INVITE_BASE = "https://portal.example/einladung"

    @Composable
    fun ModernAccountAction(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
        // The whole padded row reacts to a tap, and the text column takes the width left after the
        // icon through weight(1f).
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(icon, style = MaterialTheme.typography.titleLarge)
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }

    /** A blank text shows nothing, so callers pass "" for the line they don't need. */
    @Composable
    fun ModernMessages(error: String, notice: String) {
        // Error and notice are independent, so both lines can show at once, with the error first.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        if (notice.isNotBlank()) Text(notice, color = ModernSuccess)
    }

    fun modernFriendly(failure: Throwable): String = FileOperations.friendly(failure)

    /**
     * The extension and modernFriendly(Throwable) would compile to the same JVM signature, so this
     * name keeps them apart. Both end in FileOperations.friendly.
     */
    @JvmName("modernFriendlyMessage")
    fun Throwable.modernFriendly(): String = modernFriendly(this)

    fun setError(error: MutableState<String?>, value: String) { error.value = value }

    fun setNotice(notice: MutableState<String?>, value: String) { notice.value = value }

    fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

    /** A request on the cloud address with the stored session; 200 and 201 count as success. */
    fun modernApiJson(api: JaltaRoApi, path: String, method: String = "GET", body: JSONObject? = null): JSONObject =
        api.requestJson(path, method, body, setOf(200, 201)).json

    fun modernBytes(size: Long): String = FileSizeFormat.size(size)

    /**
     * Any value other than owner or admin, including an unknown or blank role, is shown as a
     * member.
     */
    fun modernRole(role: String): String = when (role) {
        "owner" -> "Inhaber"
        "admin" -> "Admin"
        else -> "Mitglied"
    }

    /**
     * Only the exact value upload gets the upload label. The values read, blank and any unknown
     * text all show as read-only.
     */
    fun String.modernPermission(): String = if (this == "upload") "Lesen und Hochladen" else "Nur lesen"

    /**
     * This takes the text after the last dot, upper-cases it and cuts it to four characters:
     * report.pdf gives PDF, notes.markdown gives MARK and archive.tar.gz gives GZ. A name with no
     * dot, or one ending in a dot, gives an empty extension and so DATEI.
     */
    fun modernBadge(name: String): String = name.substringAfterLast('.', "").uppercase().take(4).ifEmpty { "DATEI" }

    /**
     * Either test is enough. A file with mime application/octet-stream but named IMG.HEIC counts
     * as an image, and so does image/png under any name.
     */
    fun modernIsImage(mime: String, name: String): Boolean = mime.startsWith("image/") ||
        name.substringAfterLast('.', "").lowercase() in setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "avif")

    /**
     * This follows the same rule as modernIsImage with video types. A name like clip.MOV matches
     * because the extension is lower-cased first.
     */
    fun modernIsVideo(mime: String, name: String): Boolean = mime.startsWith("video/") ||
        name.substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "webm", "mkv", "m4v", "3gp")

    /** Reads the account's sharing identity and creates one on first use. */
    suspend fun ensureSharingIdentity(api: JaltaRoApi, sharingIdentity: MutableState<SharingIdentity?>, key: SecretKeySpec): SharingIdentity {
        // The cached identity is used only when both the public key and the private envelope are
        // present. A partial one falls through to the server.
        sharingIdentity.value?.takeIf { it.publicKey != null && it.privateEnvelope != null }?.let { return it }
        // This runs on the IO dispatcher because both calls reach the server. A server identity
        // missing either part is replaced: a new one is made under key and uploaded, and the
        // object the server returns for that upload is kept.
        val identity = withContext(Dispatchers.IO) {
            api.getSharingIdentity().takeIf { it.publicKey != null && it.privateEnvelope != null }
                ?: api.putSharingIdentity(VaultCrypto.createSharingIdentity(key))
        }
        // Writing the identity back into the state lets later calls with the same state skip the
        // server.
        sharingIdentity.value = identity
        return identity
    }

    /**
     * A fresh empty state is passed, so this form always asks the server and keeps nothing between
     * calls.
     */
    suspend fun ensureSharingIdentity(api: JaltaRoApi, key: SecretKeySpec): SharingIdentity =
        ensureSharingIdentity(api, mutableStateOf(null), key)

    fun modernOwnedShares(api: JaltaRoApi): List<ModernOwnedShare> {
        // A reply without a shares array makes getJSONArray throw JSONException, and so does an
        // entry without an id.
        val array = modernApiJson(api, "/api/v1/shares").getJSONArray("shares")
        return (0 until array.length()).map { index ->
            val share = array.getJSONObject(index)
            // Missing recipients give an empty list. A missing permission reads as read, a missing
            // role as member, and a missing createdAt or expiresAt as 0.
            val recipients = share.optJSONArray("recipients") ?: JSONArray()
            ModernOwnedShare(
                id = share.getString("id"),
                itemId = share.optString("itemId"),
                permission = share.optString("permission", "read"),
                recipients = (0 until recipients.length()).map { position ->
                    val user = recipients.getJSONObject(position)
                    ShareDirectoryUser(user.getString("userId"), user.optString("email"), user.optString("displayName"), user.optString("role", "member"), null, true)
                },
                createdAt = share.optLong("createdAt"),
                expiresAt = share.optLong("expiresAt"),
                folder = share.optJSONObject("item"),
            )
        }
    }

    /**
     * A reply without unread counts as zero.
     */
    fun modernUnreadNotifications(api: JaltaRoApi): Int = modernApiJson(api, "/api/v1/notifications").optInt("unread")

    fun modernFileVersions(api: JaltaRoApi, id: String): List<ModernFileVersion> {
        // Each version needs an id. A missing createdAt or totalSize becomes 0.
        val array = modernApiJson(api, "/api/v1/items/$id/versions").getJSONArray("versions")
        return (0 until array.length()).map { index ->
            array.getJSONObject(index).let { ModernFileVersion(it.getString("id"), it.optLong("createdAt"), it.optLong("totalSize")) }
        }
    }

    suspend fun setSharePermission(api: JaltaRoApi, share: ModernOwnedShare, permission: String): JSONObject =
        patchShare(api, share, permission)

    /** Reloads received shares (newest first), own shares and the unread count together. */
    fun refreshShares(
        scope: CoroutineScope,
        api: JaltaRoApi,
        shares: SnapshotStateList<InternalShareRecord>,
        ownedShares: SnapshotStateList<ModernOwnedShare>,
        notificationCount: MutableIntState,
        error: MutableState<String?>,
    ) {
        // All three parts are loaded in one call on the IO dispatcher. The lists and the count are
        // replaced only on success, so a failed refresh keeps the old contents and only sets
        // error.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadSharesSnapshot(api) } }
                .onSuccess { (received, owned, unread) ->
                    shares.clear(); shares.addAll(received.sortedWith(receivedSharesNewestFirst()))
                    ownedShares.clear(); ownedShares.addAll(owned)
                    notificationCount.intValue = unread
                }
                .onFailure { error.value = modernFriendly(it) }
        }
    }

    /**
     * Registers a share of the folder as an invitation and returns the link. The share key rides
     * after '#', which browsers and the server never send.
     */
    fun modernCreateFolderInvitation(
        api: JaltaRoApi,
        folder: CloudItem,
        entries: List<Pair<String, CloudItem>>,
        share: FolderShareMaterial,
        permission: String,
        duration: String,
    ): String {
        // The request carries the folder id, the ids of all entries, the encrypted manifest and
        // the owner secret; the share key text is not sent. expiresInDays reads duration as a
        // whole number and falls back to 7 otherwise, so "30" gives 30 and "" gives 7.
        val created = modernApiJson(
            api, "/api/v1/share-invitations", "POST",
            JSONObject()
                .put("itemId", folder.id)
                .put("itemIds", JSONArray(entries.map { it.second.id }))
                .put("encryptedManifest", share.encryptedManifest)
                .put("ownerSecret", share.ownerSecret)
                .put("permission", permission)
                .put("expiresInDays", duration.toIntOrNull() ?: 7),
        )
        // The fragment joins shareId, accessToken and shareKeyText with dots. modernIncomingInvite
        // splits on dots, so a part that contains a dot would not parse back.
        return "$INVITE_BASE#${created.getString("shareId")}.${created.getString("accessToken")}.${share.shareKeyText}"
    }

    /** Parses a link made by modernCreateFolderInvitation; anything else gives null. */
    fun modernIncomingInvite(uri: Uri?): ModernIncomingInvite? {
        // The prefix check runs on the whole string, so a link to another address, or one without
        // the '#', is rejected before any splitting.
        if (uri == null || !uri.toString().startsWith("$INVITE_BASE#")) return null
        val parts = uri.fragment.orEmpty().split('.')
        // Exactly three non-blank parts are required. a.b.c gives an invite, while a..c and
        // a.b.c.d both give null.
        return if (parts.size == 3 && parts.none { it.isBlank() }) ModernIncomingInvite(parts[0], parts[1], parts[2]) else null
    }

    /**
     * Item ids are used directly as file names under filesDir/offline. The directory is created on
     * every call, so callers need not prepare it.
     */
    private fun offlineFile(context: Context, id: String) = File(File(context.filesDir, "offline").apply { mkdirs() }, id)

    /** The offline copy is the 12-byte IV followed by AES-GCM under the master key. */
    fun modernOfflineRead(activity: MainActivity, id: String, key: SecretKeySpec): ByteArray? {
        // A missing file, or a path that is not a regular file, gives null without any attempt to
        // decrypt.
        val stored = offlineFile(activity, id).takeIf { it.isFile }?.readBytes() ?: return null
        // Any failure gives null, such as a file shorter than 12 bytes, a different key, or a copy
        // sealed under another id, because the parameter setup or the GCM tag check throws.
        return runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                // The first 12 bytes are the IV and the tag is 128 bits long, which matches
                // modernOfflineSave.
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, stored, 0, 12))
                // The item id is bound as associated data, so a copy moved to another id's file
                // name fails decryption.
                updateAAD(id.toByteArray())
                doFinal(stored, 12, stored.size - 12)
            }
        }.getOrNull()
    }

    fun modernOfflineSave(activity: MainActivity, id: String, key: SecretKeySpec, bytes: ByteArray) {
        // A fresh random IV for each save keeps GCM from reusing an IV under the same key when the
        // same item is saved again.
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            updateAAD(id.toByteArray())
            doFinal(bytes)
        }
        // The layout is the IV followed by the ciphertext with its tag, so 1000 plain bytes make a
        // file of 12 + 1000 + 16 = 1028 bytes. writeBytes replaces any earlier copy.
        offlineFile(activity, id).writeBytes(ByteBuffer.allocate(12 + sealed.size).put(iv).put(sealed).array())
    }

    /** Drops an item's offline copy once its content changed, so the next open downloads it. */
    fun modernOfflineDrop(context: Context, id: String) = offlineFile(context, id).delete()

    fun modernCacheFile(activity: MainActivity, name: String, bytes: ByteArray): File {
        // Files go under cacheDir/open, and an existing file with the same resulting name is
        // overwritten.
        val directory = File(activity.cacheDir, "open").apply { mkdirs() }
        return File(directory, UploadNames.name(name, null, null)).apply { writeBytes(bytes) }
    }

    /** Writes the decrypted bytes to the cache and hands the file to another app. */
    suspend fun modernOpenFile(activity: MainActivity, name: String, mime: String, bytes: ByteArray) {
        // The file is written on IO and handed over on Main, because openFile starts another app's
        // activity and may show a toast, which belong on the main thread.
        val file = withContext(Dispatchers.IO) { modernCacheFile(activity, name, bytes) }
        withContext(Dispatchers.Main) { openFile(activity, file, mime) }
    }

    /** The photos and videos of a chosen document tree, found the way the backup walks it. */
    fun modernTreeMedia(activity: MainActivity, tree: Uri): List<ModernLocalMedia> =
        BackupEngineV3.listTree(activity, tree)
            .filter { modernIsImage(it.mime, it.name) || modernIsVideo(it.mime, it.name) }
            .map { ModernLocalMedia(it.uri, it.documentId, it.name, it.mime, it.size) }

    /** The list part of the file screen; breadcrumbs are (folder id, name) pairs. */
    @JvmStatic
    @Composable
    fun LegacyFiles(
        session: SessionData,
        title: String,
        breadcrumbs: List<Any>,
        items: List<Any>,
        search: String,
        busy: Boolean,
        error: String,
        notice: String,
        transfer: String,
        onSearch: (String) -> Unit,
        onView: (String, String) -> Unit,
        onRefresh: () -> Unit,
        onOpen: (Any) -> Unit,
        onShare: (Any) -> Unit,
        onVersions: (Any) -> Unit,
    ) {
        // When the session has no binding, view is null and neither chip appears selected.
        val view = FileOperations.binding(session)?.view?.value
        // The search text is trimmed and matched without regard to case. Items are cast to
        // CloudItem here only when the search is non-blank, but the list keys below cast every
        // item.
        val shown = items.filter { search.isBlank() || (it as CloudItem).name.contains(search.trim(), ignoreCase = true) }
        Column(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(view == "active", { onView("active", "Meine Dateien") }, { Text("Meine Dateien") }, enabled = !busy)
                FilterChip(view == "favorites", { onView("favorites", "Favoriten") }, { Text("Favoriten") }, enabled = !busy)
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                TextButton({ onView("active", "Meine Dateien") }, enabled = !busy && breadcrumbs.isNotEmpty()) { Text("Meine Dateien") }
                breadcrumbs.forEach { crumb ->
                    Text("›")
                    // Each crumb must be a Pair whose second value is the label. The button of a
                    // crumb equal to the last one is disabled.
                    TextButton({ onOpen(crumb) }, enabled = !busy && crumb != breadcrumbs.last()) { Text((crumb as Pair<*, *>).second.toString()) }
                }
            }
            if (breadcrumbs.isNotEmpty()) {
                // This goes to the second-to-last crumb. With [(a, A), (b, B)] it opens (a, A).
                // With one crumb, getOrNull(-1) is null, so it returns to the active view.
                TextButton({ breadcrumbs.getOrNull(breadcrumbs.size - 2)?.let(onOpen) ?: onView("active", "Meine Dateien") }, enabled = !busy) {
                    Text("↑ Nach oben")
                }
            }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            OutlinedTextField(search, onSearch, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Suchen") })
            ModernMessages(error, notice)
            if (transfer.isNotBlank()) Text(transfer, style = MaterialTheme.typography.bodySmall)
            // The empty hint waits until loading ends, so it does not show while busy.
            if (shown.isEmpty() && !busy) Text("Keine Einträge.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by item id, so each row keeps its state when the filtered list
                // changes.
                items(shown, key = { (it as CloudItem).id }) { item -> FileRow(item, false, onOpen, onShare, onVersions) }
            }
            TextButton(onRefresh, enabled = !busy) { Text("Liste neu laden") }
        }
    }

    /** The account list of the administration, with the invitation button. */
    @JvmStatic
    @Composable
    fun LegacyAdmin(
        users: List<Any>,
        fileHavenMode: Boolean,
        notice: String?,
        title: String?,
        onUpdate: Function3<Any, Any, Any, Unit>,
        onRevoke: Function1<Any, Unit>,
        onInvite: Function0<Unit>,
    ) {
        // The list is assumed to hold AdminUser values. Any other element type throws
        // ClassCastException where that element is used.
        @Suppress("UNCHECKED_CAST") val accounts = users as List<AdminUser>
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title ?: "Benutzerverwaltung", style = MaterialTheme.typography.headlineSmall)
            if (fileHavenMode) Text("${accounts.size} Konten", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Button(onInvite) { Text("Einladungscode erstellen") }
            ModernMessages("", notice.orEmpty())
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null active value from the card is replaced by user.active, so the account's
                // active flag stays as it is.
                items(accounts.size) { index ->
                    ModernAdminUserItem(accounts, index, false, { user, role, active -> onUpdate(user, role, active ?: user.active) }, onRevoke)
                }
            }
        }
    }

    /**
     * Uploads the chosen documents into the folder captured by FileOperations, or into the opened
     * share when toShare is set, then lets FileOperations finish the upload.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun LegacyUploadResult(
        scope: CoroutineScope,
        master: MutableState<Any?>,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        notice: MutableState<Any?>,
        transfer: MutableState<Any?>,
        activity: Any,
        api: Any,
        toShare: MutableState<Any?>,
        openedShare: MutableState<Any?>,
        parent: MutableState<Any?>,
        identity: MutableState<Any?>,
        view: MutableState<Any?>,
        title: MutableState<Any?>,
        items: MutableList<Any>,
        screen: MutableState<Any?>,
        autoVault: Any,
        session: MutableState<Any?>,
        uris: List<Any>,
    ) {
        val context = activity as Context
        val progress = transfer as MutableState<String>
        // busy is set and error is cleared before the coroutine starts, so the screen shows the
        // upload at once.
        busy.value = true
        error.value = ""
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val share = openedShare.value as? OpenedInternalShare
                    // Only a toShare of exactly true, together with an open OpenedInternalShare,
                    // uploads into the share. A false or null toShare, or no open share, uploads
                    // into parent instead.
                    if (toShare.value == true && share != null) {
                        uris.forEach { uploadSharedFile(context, it as Uri, api as JaltaRoApi, share, progress) }
                        // The open share is read again, so the files just uploaded show in it.
                        val record = (api as JaltaRoApi).listInternalShares().first { it.id == share.record.id }
                        // The lookup above throws NoSuchElementException if the share is no longer
                        // listed, and the catch below turns that into the error message.
                        openedShare.value = openShareRecord(master.value as SecretKeySpec, record, api, identity as MutableState<SharingIdentity?>)
                    } else {
                        uploadPersonalFiles(uris as List<Uri>, context, api as JaltaRoApi, master.value as SecretKeySpec, parent as MutableState<String>, progress)
                    }
                }
                // The count is the number of chosen uris. It is shown only after all of them went
                // through without an exception.
                notice.value = "${uris.size} Datei(en) hochgeladen."
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of reporting
                // an error.
                throw cancelled
            } catch (failure: Exception) {
                error.value = modernFriendly(failure)
            } finally {
                // These steps run on success, failure and cancellation alike: busy and the
                // progress line are reset, and FileOperations is told the upload is over.
                busy.value = false
                transfer.value = ""
                FileOperations.completeUpload()
            }
        }
    }
}
