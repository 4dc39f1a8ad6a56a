/*
 * Checks for, downloads, verifies and launches installation of an app update. fetchUpdateInfo
 * parses a JSON manifest into UpdateInfo. download uses that manifest's apkUrl, sha256 and
 * versionCode to fetch and verify an APK, then returns the file. install passes the file to the
 * system package installer through a FileProvider URI. The expected call order is fetchUpdateInfo,
 * then download, then install.
 */
package de.jaltaro.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

object AppUpdateManager {
    private const val MANIFEST_URL = "https://updates.example/android/version.json"
    private const val TRUSTED_ORIGIN = "https://updates.example/"

    /**
     * Rejects a non-2xx response, an apkUrl outside the trusted prefix, or a checksum that is not
     * 64 hex characters.
     */
    fun fetchUpdateInfo(): UpdateInfo {
        val connection = open(MANIFEST_URL)
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("Update-Server antwortet mit HTTP $code")
            // A leading byte-order mark and whitespace are stripped so that JSONObject can parse
            // the text.
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
                .trimStart('\uFEFF', ' ', '\r', '\n', '\t')
            val json = JSONObject(raw)
            val apkUrl = json.getString("apkUrl")
            check(apkUrl.startsWith(TRUSTED_ORIGIN)) { "Ungültige Update-Adresse" }
            // The checksum is lowercased first so that an uppercase value still passes the
            // lowercase-only pattern below.
            val checksum = json.getString("sha256").lowercase(Locale.ROOT)
            check(Regex("^[a-f0-9]{64}$").matches(checksum)) { "Die APK-Prüfsumme fehlt" }
            return UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = apkUrl,
                sha256 = checksum,
                notes = json.optString("notes")
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Writes to a temporary file and moves it to the .apk name only after the size and checksum
     * checks pass. Any exception deletes both files and is rethrown.
     */
    fun download(context: Context, info: UpdateInfo, progress: (Int) -> Unit): File {
        val directory = File(context.getExternalFilesDir(null) ?: context.cacheDir, "updates").apply { mkdirs() }
        val temporary = File(directory, "JaltaRo-update.tmp")
        val target = File(directory, "JaltaRo-update.apk")
        // Leftovers from an earlier run are removed so that a stale file is not reused.
        temporary.delete(); target.delete()
        val connection = open(info.apkUrl)
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("APK-Server antwortet mit HTTP $code")
            val total = connection.contentLengthLong
            var copied = 0L
            connection.inputStream.use { input -> temporary.outputStream().buffered().use { output ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = input.read(buffer); if (read < 0) break
                    output.write(buffer, 0, read); copied += read
                    // With total 1,000,000 and copied 250,000, this reports 25. An unknown length
                    // (-1) reports nothing until the final 100.
                    if (total > 0) progress(((copied * 100) / total).toInt().coerceIn(0, 100))
                }
            }}
            check(temporary.length() >= 500_000L) { "Die geladene APK ist ungewöhnlich klein" }
            check(sha256(temporary).equals(info.sha256, ignoreCase = true)) { "Die APK-Prüfsumme stimmt nicht" }
            // When renameTo fails, copying the file and then deleting the temporary one gives the
            // same target.
            if (!temporary.renameTo(target)) { temporary.copyTo(target, overwrite = true); temporary.delete() }
            val packageInfo = context.packageManager.getPackageArchiveInfo(target.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: error("Die heruntergeladene Datei ist keine gültige APK")
            check(packageInfo.packageName == context.packageName) { "Die APK gehört nicht zu Dateihafen" }
            // The update must be signed with exactly the signers of the installed app.
            val installedSigners = @Suppress("DEPRECATION") context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?.apkContentsSigners?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
            val downloadedSigners = packageInfo.signingInfo?.apkContentsSigners?.map { sha256(it.toByteArray()) }?.toSet() ?: emptySet()
            // Signers are compared as sets of SHA-256 hex digests. An empty set for the installed
            // app fails the check even if the downloaded set is also empty.
            check(installedSigners.isNotEmpty() && installedSigners == downloadedSigners) { "Die APK wurde nicht mit dem Dateihafen-Schlüssel signiert" }
            // The archive's own version code must equal the manifest's, so the manifest cannot
            // describe a different build than the file.
            check(packageInfo.longVersionCode == info.versionCode.toLong()) { "APK und Versionsinformation passen nicht zusammen" }
            progress(100)
            return target
        } catch (error: Exception) {
            // This cleanup also covers checks that run after the rename, which would otherwise
            // leave an unverified target behind.
            temporary.delete(); target.delete(); throw error
        } finally {
            connection.disconnect()
        }
    }

    fun install(context: Context, apkFile: File) {
        if (!apkFile.exists()) error("Update-Datei wurde nicht gefunden")
        // The authority is the package name plus ".files", and it must match a FileProvider
        // declared by the app.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK allows starting
            // from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /**
     * Builds a GET connection with a 12 s connect timeout, a 60 s read timeout, no caching, and
     * redirects followed.
     */
    private fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"; connectTimeout = 12_000; readTimeout = 60_000
        instanceFollowRedirects = true; useCaches = false
        setRequestProperty("User-Agent", "Dateihafen-Android/${BuildConfig.VERSION_NAME}")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that compare against
        // the manifest value.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
