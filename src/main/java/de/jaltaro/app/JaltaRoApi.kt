/*
 * Wraps the HTTP JSON API of an end-to-end encrypted file store for the Android app. It covers
 * login and session handling, decrypted folder listings, chunked encrypted upload and download,
 * internal folder shares and admin user management. Every request this class sends goes through
 * open, which attaches the stored session cookie and a marker header on state-changing methods.
 * Responses are read by requestJson, requestBytes or putBytes, which turn unaccepted status codes
 * into ApiException. Only requestJson updates the stored cookie, so login and logout take effect
 * through it. Uploads must run in order: create the upload, PUT each encrypted chunk by index,
 * then POST complete.
 */
package de.jaltaro.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class JaltaRoApi(internal val context: Context) {
    /**
     * Holds the session cookie that open reads before every request and saveSessionCookie writes
     * after each JSON response.
     */
    private val sessionStore = SecureSessionStore(context)

    /**
     * Checks only that a cookie is stored locally; the server is not asked, so an expired session
     * still returns true until a request such as me() fails.
     */
    fun hasStoredSession(): Boolean = sessionStore.loadCookie() != null

    /**
     * A blank totpCode is left out of the payload, so the first call sends only the credentials;
     * after a 202 the caller calls again with the code. The session cookie is captured inside
     * requestJson, not here.
     */
    fun login(email: String, password: String, totpCode: String = ""): LoginResult {
        val payload = JSONObject()
            .put("email", email)
            .put("password", password)
        if (totpCode.isNotBlank()) payload.put("totpCode", totpCode)

        // 202 means the server still expects a second-factor code
        val response = requestJson("/api/v1/auth/login", "POST", payload, setOf(200, 202))
        return if (response.code == 202) {
            LoginResult(twoFactorRequired = true)
        } else {
            // Only a 200 response carries the user and vault envelope, so parseSession runs only
            // on this branch.
            LoginResult(twoFactorRequired = false, session = parseSession(response.json))
        }
    }

    fun me(): SessionData = parseSession(requestJson("/api/v1/me").json)

    fun logout() {
        // Any server or network failure is swallowed, so the local session is always cleared, even
        // offline.
        runCatching { requestJson("/api/v1/auth/logout", "POST", JSONObject()) }
        sessionStore.clear()
    }

    /**
     * Clears only the local cookie; the server session is not ended.
     */
    fun clearSession() = sessionStore.clear()

    fun listItems(parentId: String?, masterKey: SecretKeySpec, view: String = "active"): List<CloudItem> {
        // Builds the query from the view and parent, e.g. active with null gives "", active with
        // "abc" gives "?parentId=abc", "trash" with null gives "?view=trash", "trash" with "abc"
        // gives "?view=trash&parentId=abc".
        val query = buildString {
            if (view == "active") {
                if (parentId != null) append("?parentId=").append(parentId)
            } else {
                append("?view=").append(view)
                if (parentId != null) append("&parentId=").append(parentId)
            }
        }
        val array = requestJson("/api/v1/items$query").json.getJSONArray("items")
        val items = mutableListOf<CloudItem>()
        for (index in 0 until array.length()) {
            val raw = array.getJSONObject(index)
            // JSON null, a blank string and the literal text "null" all become Kotlin null, so
            // root items compare equal to a null parentId on the next line.
            val itemParentId = raw.optString("parentId").takeIf { !raw.isNull("parentId") && it.isNotBlank() && it != "null" }
            // In the active view, items whose parent differs from the requested one are dropped
            // here. Other views keep everything the server returned.
            if (view == "active" && parentId != itemParentId) continue
            // Decrypts name and metadata with the master key; the returned item key and nonce
            // prefix travel in CloudItem for later chunk decryption.
            val keyedItem = VaultCrypto.openItem(
                masterKey,
                raw.getJSONObject("encryptedName"),
                raw.getJSONObject("encryptedMetadata"),
            )
            items.add(
                CloudItem(
                    id = raw.getString("id"),
                    parentId = itemParentId,
                    kind = raw.getString("kind"),
                    name = keyedItem.name,
                    mime = keyedItem.metadata.optString("mime", if (raw.getString("kind") == "folder") "folder" else "application/octet-stream"),
                    metadata = keyedItem.metadata,
                    size = raw.optLong("totalSize", 0L),
                    favorite = raw.optBoolean("favorite"),
                    updatedAt = raw.optLong("updatedAt"),
                    chunkCount = raw.optInt("chunkCount"),
                    itemKey = keyedItem.itemKey,
                    noncePrefix = keyedItem.noncePrefix,
                )
            )
        }
        return items
    }

    fun uploadFile(
        parentId: String?,
        name: String,
        mime: String?,
        bytes: ByteArray,
        masterKey: SecretKeySpec,
        progress: (Int, Int) -> Unit,
    ) {
        // All upload logic is delegated, with this instance passed along for its requests.
        UploadConflicts.uploadFile(this, parentId, name, mime, bytes, masterKey, progress)
    }

    fun downloadAndDecrypt(item: CloudItem, progress: (Int, Int) -> Unit): ByteArray {
        val manifest = requestJson("/api/v1/files/${item.id}/manifest").json
        val chunkCount = manifest.getJSONObject("item").getInt("chunkCount")
        // The manifest's chunk count must equal the one from the listing; a mismatch stops before
        // any chunk is fetched.
        if (chunkCount != item.chunkCount) throw IllegalArgumentException("Die Dateiinformationen passen nicht zusammen.")
        val chunks = manifest.getJSONArray("chunks")
        if (chunks.length() != chunkCount) throw IllegalArgumentException("Die Datei ist auf dem Server unvollständig.")
        // Presizes the buffer from the item size, clamped to the Int range; the stream still grows
        // past this if needed.
        val output = ByteArrayOutputStream(item.size.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        for (position in 0 until chunks.length()) {
            val descriptor = chunks.getJSONObject(position)
            // The chunk URL uses the descriptor's index, while position only drives the progress
            // count.
            val index = descriptor.getInt("index")
            val encrypted = requestBytes("/api/v1/files/${item.id}/chunks/$index")
            val expectedHash = descriptor.getString("sha256")
            // The hash is checked on the ciphertext before decrypting, comparing hex
            // case-insensitively.
            if (!VaultCrypto.sha256Hex(encrypted).equals(expectedHash, ignoreCase = true)) {
                throw IllegalStateException("Ein Dateiblock ist beschädigt.")
            }
            output.write(VaultCrypto.decryptFileChunk(item, encrypted, index))
            // Reports completed and total chunks, e.g. 1 of 3, 2 of 3, 3 of 3.
            progress(position + 1, chunks.length())
        }
        return output.toByteArray()
    }

    /**
     * Walks the folder depth first with one listItems call per folder. It returns only files, each
     * paired with its path relative to the given folder. For a folder holding "docs/a.pdf", that
     * gives "docs/a.pdf"; empty subfolders add nothing.
     */
    fun collectFolderEntries(folder: CloudItem, masterKey: SecretKeySpec): List<Pair<String, CloudItem>> {
        val result = mutableListOf<Pair<String, CloudItem>>()
        fun walk(parentId: String, path: String) {
            for (child in listItems(parentId, masterKey)) {
                // At the top level the path is blank, so direct children get their bare name with
                // no leading slash.
                val childPath = if (path.isBlank()) child.name else "$path/${child.name}"
                if (child.kind == "folder") walk(child.id, childPath) else result.add(childPath to child)
            }
        }
        walk(folder.id, "")
        return result
    }

    fun downloadAndDecryptToFile(item: CloudItem, target: File, progress: (Int, Int) -> Unit): File {
        val manifest = requestJson("/api/v1/files/${item.id}/manifest").json
        val chunkCount = manifest.getJSONObject("item").getInt("chunkCount")
        if (chunkCount != item.chunkCount) throw IllegalArgumentException("Die Dateiinformationen passen nicht zusammen.")
        val chunks = manifest.getJSONArray("chunks")
        if (chunks.length() != chunkCount) throw IllegalArgumentException("Die Datei ist auf dem Server unvollständig.")
        // Opening the stream creates or truncates the target before the first chunk is fetched.
        val output = FileOutputStream(target)
        try {
            for (position in 0 until chunks.length()) {
                val descriptor = chunks.getJSONObject(position)
                val index = descriptor.getInt("index")
                val encrypted = requestBytes("/api/v1/files/${item.id}/chunks/$index")
                val expectedHash = descriptor.getString("sha256")
                if (!VaultCrypto.sha256Hex(encrypted).equals(expectedHash, ignoreCase = true)) {
                    throw IllegalStateException("Ein Dateiblock ist beschädigt.")
                }
                output.write(VaultCrypto.decryptFileChunk(item, encrypted, index))
                progress(position + 1, chunks.length())
            }
        } catch (error: Throwable) {
            // Remove the partially written file
            output.close()
            // Deletes the partial file so a failed download leaves no truncated file at the target
            // path.
            target.delete()
            // Rethrows the original error after cleanup, so callers see the real cause.
            throw error
        }
        // Flush and close run only on the success path; the catch block has already closed the
        // stream on failure.
        output.flush()
        output.close()
        return target
    }


    fun uploadFileWithResolvedName(
        parentId: String?,
        name: String,
        mime: String?,
        bytes: ByteArray,
        masterKey: SecretKeySpec,
        onProgress: (Int, Int) -> Unit,
    ) {
        // The mime is resolved first because the resolved name is derived with it.
        val safeMime = UploadNames.mime(mime, bytes)
        val safeName = UploadNames.name(name, safeMime, bytes)
        val chunkSize = 4 * 1024 * 1024
        // Rounds up to whole 4 MiB chunks with at least one, e.g. 0 bytes gives 1 empty chunk, 4
        // MiB gives 1, and 4 MiB plus 1 byte gives 2.
        val chunkCount = maxOf(1, (bytes.size + chunkSize - 1) / chunkSize)
        val metadataPayload = JSONObject()
            .put("mime", safeMime)
            .put("size", bytes.size)
        // The same envelope supplies the encrypted name and metadata and is then passed to every
        // chunk encryption below.
        val envelope = VaultCrypto.createItemEnvelope(masterKey, safeName, metadataPayload)

        // A null parent is sent as JSON null to place the file at the root; only 201 is accepted
        // as success.
        val created = requestJson(
            "/api/v1/uploads",
            "POST",
            JSONObject()
                .put("parentId", parentId ?: JSONObject.NULL)
                .put("encryptedName", envelope.encryptedName)
                .put("encryptedMetadata", envelope.encryptedMetadata)
                .put("totalSize", bytes.size)
                .put("chunkSize", chunkSize)
                .put("chunkCount", chunkCount),
            setOf(201),
        ).json

        val uploadId = created.getString("uploadId")
        for (index in 0 until chunkCount) {
            // Slices the plaintext, e.g. for 10 MiB, index 2 covers 8 MiB up to 10 MiB.
            val start = index * chunkSize
            val end = minOf(bytes.size, start + chunkSize)
            val plainChunk = bytes.copyOfRange(start, end)
            // Each chunk is encrypted with its index and the total chunk count.
            val encryptedChunk = VaultCrypto.encryptFileChunk(envelope, plainChunk, index, chunkCount)
            putBytes("/api/v1/uploads/$uploadId/chunks/$index", encryptedChunk)
            onProgress(index + 1, chunkCount)
        }
        // Complete is sent only after every chunk succeeded; a failed chunk throws first, so the
        // upload is never completed.
        requestJson("/api/v1/uploads/$uploadId/complete", "POST", JSONObject())
    }

    fun getSharingIdentity(): SharingIdentity {
        // An absent identity object yields a SharingIdentity with both parts null.
        val identity = requestJson("/api/v1/account/sharing-identity").json.optJSONObject("identity")
        return SharingIdentity(identity?.optJSONObject("publicKey"), identity?.optJSONObject("privateEnvelope"))
    }

    fun putSharingIdentity(material: SharingIdentityMaterial): SharingIdentity {
        val identity = requestJson(
            "/api/v1/account/sharing-identity",
            "PUT",
            JSONObject()
                .put("publicKey", material.publicKey)
                .put("privateEnvelope", material.privateEnvelope),
        ).json.getJSONObject("identity")
        // Both parts must be present in the server's answer; a missing one makes getJSONObject
        // throw.
        return SharingIdentity(identity.getJSONObject("publicKey"), identity.getJSONObject("privateEnvelope"))
    }

    fun shareDirectory(): List<ShareDirectoryUser> {
        val array = requestJson("/api/v1/share-directory").json.getJSONArray("users")
        val users = mutableListOf<ShareDirectoryUser>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            users.add(
                ShareDirectoryUser(
                    id = item.getString("id"),
                    email = item.getString("email"),
                    displayName = item.getString("displayName"),
                    role = item.getString("role"),
                    publicKey = item.optJSONObject("publicKey"),
                    ready = item.optBoolean("ready"),
                )
            )
        }
        return users
    }

    fun createInternalShare(
        folder: CloudItem,
        entries: List<Pair<String, CloudItem>>,
        material: FolderShareMaterial,
        recipients: List<ShareDirectoryUser>,
        permission: String,
    ) {
        val sealedRecipients = JSONArray()
        // Every recipient needs a public key. One without it throws before the request is sent, so
        // no share is created for part of the list.
        recipients.forEach { recipient ->
            val key = recipient.publicKey ?: throw IllegalStateException("${recipient.displayName} ist für sichere Freigaben noch nicht bereit.")
            sealedRecipients.put(
                JSONObject()
                    .put("userId", recipient.id)
                    .put("sealedSecret", VaultCrypto.sealInternalShareSecret(key, material.shareKey.encoded)),
            )
        }
        // The share lists the folder plus the ids of all collected files; expiry is fixed at 90
        // days and only 201 is accepted.
        requestJson(
            "/api/v1/internal-shares",
            "POST",
            JSONObject()
                .put("itemId", folder.id)
                .put("itemIds", JSONArray(entries.map { it.second.id }))
                .put("encryptedManifest", material.encryptedManifest)
                .put("ownerSecret", material.ownerSecret)
                .put("permission", permission)
                .put("expiresInDays", 90)
                .put("recipients", sealedRecipients),
            setOf(201),
        )
    }

    fun listInternalShares(): List<InternalShareRecord> {
        val array = requestJson("/api/v1/internal-shares").json.getJSONArray("shares")
        val result = mutableListOf<InternalShareRecord>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val owner = item.getJSONObject("owner")
            result.add(
                InternalShareRecord(
                    id = item.getString("id"),
                    ownerName = owner.optString("displayName", "Dateihafen"),
                    ownerEmail = owner.optString("email"),
                    permission = item.optString("permission", "read"),
                    encryptedManifest = item.getJSONObject("encryptedManifest"),
                    sealedSecret = item.getJSONObject("sealedSecret"),
                    files = item.optJSONArray("files") ?: JSONArray(),
                    createdAt = item.optLong("createdAt"),
                    expiresAt = item.optLong("expiresAt"),
                )
            )
        }
        return result
    }

    fun downloadInternalSharedFile(shareId: String, item: SharedCloudItem, progress: (Int, Int) -> Unit): ByteArray {
        // Shared files skip the manifest: chunks 0 until chunkCount are fetched directly, so a
        // count of zero returns an empty array.
        val output = ByteArrayOutputStream(item.size.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        for (index in 0 until item.chunkCount) {
            val encrypted = requestBytes("/api/v1/internal-shares/$shareId/files/${item.id}/chunks/$index")
            // Decryption uses the shared item's own key material rather than the master key.
            output.write(VaultCrypto.decryptSharedFileChunk(item, encrypted, index))
            progress(index + 1, item.chunkCount)
        }
        return output.toByteArray()
    }

    fun downloadInternalSharedFileToFile(
        shareId: String,
        item: SharedCloudItem,
        target: File,
        progress: (Int, Int) -> Unit,
    ): File {
        // Same chunk loop as the in-memory variant, but written to the target, which is deleted on
        // any failure.
        val output = FileOutputStream(target)
        try {
            for (index in 0 until item.chunkCount) {
                val encrypted = requestBytes("/api/v1/internal-shares/$shareId/files/${item.id}/chunks/$index")
                output.write(VaultCrypto.decryptSharedFileChunk(item, encrypted, index))
                progress(index + 1, item.chunkCount)
            }
        } catch (error: Throwable) {
            // Remove the partially written file
            output.close()
            target.delete()
            throw error
        }
        output.flush()
        output.close()
        return target
    }

    /**
     * Mirrors the own-file upload, but encrypts with the share key and uses the share's endpoints,
     * with no parent folder.
     */
    fun uploadToInternalShare(share: OpenedInternalShare, name: String, mime: String?, bytes: ByteArray, progress: (Int, Int) -> Unit) {
        val safeMime = UploadNames.mime(mime, bytes)
        val safeName = UploadNames.name(name, safeMime, bytes)
        val chunkSize = 4 * 1024 * 1024
        val chunkCount = maxOf(1, (bytes.size + chunkSize - 1) / chunkSize)
        val envelope = VaultCrypto.createItemEnvelope(share.shareKey, safeName, JSONObject().put("mime", safeMime).put("size", bytes.size))
        val uploadId = requestJson(
            "/api/v1/internal-shares/${share.record.id}/uploads",
            "POST",
            JSONObject()
                .put("encryptedName", envelope.encryptedName)
                .put("encryptedMetadata", envelope.encryptedMetadata)
                .put("totalSize", bytes.size)
                .put("chunkSize", chunkSize)
                .put("chunkCount", chunkCount),
            setOf(201),
        ).json.getString("uploadId")
        for (index in 0 until chunkCount) {
            val start = index * chunkSize
            val end = minOf(bytes.size, start + chunkSize)
            val encrypted = VaultCrypto.encryptFileChunk(envelope, bytes.copyOfRange(start, end), index, chunkCount)
            putBytes("/api/v1/internal-shares/${share.record.id}/uploads/$uploadId/chunks/$index", encrypted)
            progress(index + 1, chunkCount)
        }
        // Completes the share upload only after all chunks were stored.
        requestJson("/api/v1/internal-shares/${share.record.id}/uploads/$uploadId/complete", "POST", JSONObject())
    }

    fun listAdminUsers(): List<AdminUser> {
        val array = requestJson("/api/v1/admin/users").json.getJSONArray("users")
        val users = mutableListOf<AdminUser>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            users.add(
                AdminUser(
                    id = item.getString("id"),
                    email = item.getString("email"),
                    displayName = item.getString("displayName"),
                    role = item.getString("role"),
                    quotaBytes = item.optLong("quotaBytes"),
                    usedBytes = item.optLong("usedBytes"),
                    active = item.optBoolean("active"),
                    sessionCount = item.optInt("sessionCount"),
                )
            )
        }
        return users
    }

    /**
     * Sends the full user record, with only role and active overridable. The other fields are
     * resent as given, and the server's updated record is returned.
     */
    fun updateAdminUser(user: AdminUser, role: String = user.role, active: Boolean = user.active): AdminUser {
        val item = requestJson(
            "/api/v1/admin/users/${user.id}",
            "PATCH",
            JSONObject()
                .put("email", user.email)
                .put("displayName", user.displayName)
                .put("quotaBytes", user.quotaBytes)
                .put("active", active)
                .put("role", role),
        ).json.getJSONObject("user")
        return AdminUser(
            id = item.getString("id"),
            email = item.getString("email"),
            displayName = item.getString("displayName"),
            role = item.getString("role"),
            quotaBytes = item.optLong("quotaBytes"),
            usedBytes = item.optLong("usedBytes"),
            active = item.optBoolean("active"),
            sessionCount = item.optInt("sessionCount"),
        )
    }

    fun revokeAdminUserSessions(userId: String) {
        // Only the status is checked; the response body is ignored.
        requestJson("/api/v1/admin/users/$userId/sessions/revoke", "POST", JSONObject())
    }

    /**
     * Returns the invitation code the server generates.
     */
    fun createInvitation(): String = requestJson("/api/v1/invitations", "POST", JSONObject()).json.getString("code")

    /**
     * Any failure, whether network error, non-200 status or parse error, counts as offline.
     */
    fun serverOnline(): Boolean = runCatching { requestJson("/api/v1/health"); true }.getOrDefault(false)

    /**
     * A missing storage block yields 0 used bytes and the user's quota; a missing user or vault
     * envelope throws.
     */
    private fun parseSession(json: JSONObject): SessionData {
        val user = json.getJSONObject("user").let { item ->
            JaltaRoUser(
                id = item.getString("id"),
                email = item.getString("email"),
                displayName = item.getString("displayName"),
                role = item.getString("role"),
                quotaBytes = item.optLong("quotaBytes"),
                twoFactorEnabled = item.optBoolean("twoFactorEnabled"),
            )
        }
        val storageJson = json.optJSONObject("storage")
        val vaultEnvelope = json.getJSONObject("vaultEnvelope")
        return SessionData(
            user = user,
            vaultEnvelope = vaultEnvelope,
            usedBytes = storageJson?.optLong("usedBytes") ?: 0L,
            quotaBytes = storageJson?.optLong("quotaBytes") ?: user.quotaBytes,
        )
    }

    /**
     * Sends an optional JSON body and parses the reply as a JSON object. It throws ApiException
     * for any status outside allowed, which defaults to 200.
     */
    internal fun requestJson(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        allowed: Set<Int> = setOf(200),
    ): JsonResponse {
        val connection = open(path, method)
        try {
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val code = connection.responseCode
            // The cookie is processed before the status check, so even error responses can set or
            // clear the session.
            saveSessionCookie(connection)
            // Non-2xx bodies come from the error stream, which may be null; no body yields an
            // empty JSON object.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A non-empty body that is not a JSON object makes this throw a JSONException before
            // the status is checked.
            val json = if (raw.isBlank()) JSONObject() else JSONObject(raw)
            if (code !in allowed) {
                // Uses the server's "error" text when present, otherwise a generic message with
                // the status code.
                throw ApiException(json.optString("error", "Serveranfrage fehlgeschlagen ($code)."), code)
            }
            return JsonResponse(code, json)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Fetches a raw binary body; unlike requestJson it does not read Set-Cookie.
     */
    private fun requestBytes(path: String): ByteArray {
        val connection = open(path, "GET")
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                val raw = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // The error body may not be JSON or may have a blank "error", and both cases fall
                // back to a message with the status code.
                val message = runCatching { JSONObject(raw).optString("error") }.getOrNull()?.ifBlank { null } ?: "Dateidownload fehlgeschlagen ($code)."
                throw ApiException(message, code)
            }
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun putBytes(path: String, bytes: ByteArray) {
        val connection = open(path, "PUT")
        try {
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            // The hash is computed over the exact bytes sent, which are ciphertext, so the server
            // can check each chunk on arrival.
            connection.setRequestProperty("X-Chunk-SHA256", VaultCrypto.sha256Hex(bytes))
            // Fixed-length streaming lets HttpURLConnection send the body without buffering it
            // first and sets Content-Length.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.doOutput = true
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            if (code !in 200..299) {
                val raw = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val message = runCatching { JSONObject(raw).optString("error") }.getOrNull()?.ifBlank { null } ?: "Upload fehlgeschlagen ($code)."
                throw ApiException(message, code)
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun open(path: String, method: String): HttpURLConnection {
        val connection = URL(BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Waits up to 12 seconds to connect and 45 seconds for each read.
        connection.connectTimeout = 12_000
        connection.readTimeout = 45_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Dateihafen-Android/${BuildConfig.VERSION_NAME}")
        // The cookie is read fresh for each request, so a login or logout takes effect on the next
        // call.
        sessionStore.loadCookie()?.let { connection.setRequestProperty("Cookie", it) }
        // State-changing requests carry a marker header for the server's CSRF check
        if (method !in setOf("GET", "HEAD", "OPTIONS")) {
            connection.setRequestProperty("X-JaltaRo-Request", "1")
        }
        return connection
    }

    private fun saveSessionCookie(connection: HttpURLConnection) {
        // Only the first Set-Cookie value is used; a response without one leaves the stored
        // session unchanged.
        val header = connection.headerFields.entries.firstOrNull { it.key.equals("Set-Cookie", ignoreCase = true) }
            ?.value
            ?.firstOrNull()
            ?: return
        // Drops attributes, e.g. "sid=abc; Path=/; HttpOnly" becomes "sid=abc" and is stored,
        // while "sid=; Max-Age=0" becomes "sid=" and clears it.
        val cookie = header.substringBefore(';').trim()
        // An empty cookie value means the server ended the session
        if (cookie.endsWith("=")) sessionStore.clear() else if (cookie.contains('=')) sessionStore.saveCookie(cookie)
    }

    companion object {
        const val BASE_URL = "https://cloud.example"
    }
}
