/*
 * Renders the button that downloads and installs an offered update in the given coroutine scope. A
 * click sets downloading to true at once, which disables the button until downloadAndInstall
 * resets the flag. Repeated taps therefore cannot launch parallel downloads.
 */
package de.jaltaro.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UpdateButtonContent(
    scope: CoroutineScope,
    context: Context,
    info: UpdateInfo,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    downloading: MutableState<Boolean>,
    progress: MutableIntState,
    updateInfo: MutableState<UpdateInfo?>,
    status: MutableState<String>,
    pendingApk: MutableState<File?>,
) {
    // The lambda survives recompositions and is rebuilt only when scope, context, info or launcher
    // change. The state objects are not keys, so the instances captured when it was built are the
    // ones written to.
    val onClick: () -> Unit = remember(scope, context, info, launcher) {
        {
            downloading.value = true
            scope.launch {
                downloadAndInstall(
                    context,
                    info,
                    progress,
                    downloading,
                    updateInfo,
                    status,
                    launcher,
                    pendingApk,
                )
            }
        }
    }
    Button(onClick = onClick, enabled = downloading.value == false) {
        Text("Download starten und prüfen")
    }
}
