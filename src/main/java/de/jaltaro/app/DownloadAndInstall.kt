/*
 * Downloads an update APK off the main thread, then hands the file to the installer, reporting
 * progress and outcome through the shared Compose states. If the download fails, the downloading
 * flag is cleared and a friendly message is shown. If starting the install fails, only the status
 * changes, because the flag and the offered update were already reset.
 */
package de.jaltaro.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAndInstall(
    context: Context,
    info: UpdateInfo,
    progress: MutableIntState,
    downloading: MutableState<Boolean>,
    updateInfo: MutableState<UpdateInfo?>,
    status: MutableState<String>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingApk: MutableState<File?>,
) {
    try {
        // The download itself runs off the main thread.
        val apk = withContext(Dispatchers.IO) { downloadApk(context, info, progress) }
        // Reset before startInstall so the button re-enables and the offer disappears even if the
        // install step throws. After a failed download, updateInfo is left as it was.
        downloading.value = false
        updateInfo.value = null
        status.value = "Download geprüft. Installation wird vorbereitet …"
        try {
            startInstall(context, launcher, pendingApk, apk)
        } catch (t: Throwable) {
            status.value = JaltaRoModernUi.modernFriendly(t)
        }
    } catch (t: Throwable) {
        status.value = JaltaRoModernUi.modernFriendly(t)
        downloading.value = false
    }
}
