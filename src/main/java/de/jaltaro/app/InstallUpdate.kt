package de.jaltaro.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Installs the verified APK, or first sends the user to the setting that lets this app install
 * packages; the APK then waits in pendingApk until the user comes back.
 */
internal fun startInstall(
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingApk: MutableState<File?>,
    apk: File,
) {
    if (context.packageManager.canRequestPackageInstalls()) {
        modernInstallUpdate(context, apk)
    } else {
        pendingApk.value = apk
        launcher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
    }
}

/** Hands the APK to a PackageInstaller session whose result reaches UpdateInstallReceiver. */
internal fun modernInstallUpdate(context: Context, apk: File) {
    if (!apk.exists()) error("Update-Datei wurde nicht gefunden")
    val installer = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(context.packageName)
    val sessionId = installer.createSession(params)
    installer.openSession(sessionId).use { session ->
        session.openWrite("dateihafen.apk", 0, apk.length()).use { output ->
            apk.inputStream().use { it.copyTo(output) }
            session.fsync(output)
        }
        val result = PendingIntent.getBroadcast(
            context, sessionId, Intent(context, UpdateInstallReceiver::class.java),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session.commit(result.intentSender)
    }
}
