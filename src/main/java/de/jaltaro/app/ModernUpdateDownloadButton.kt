/*
 * Renders an install button that downloads an offered update on the IO dispatcher and then starts
 * its installation. The caller supplies the coroutine scope and every state holder and reads them
 * back to show progress, errors and status, while the button writes them and reads downloading to
 * disable itself.
 */
package de.jaltaro.app

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class ModernUpdateDownloadButton(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val info: UpdateInfo,
    private val downloading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val progress: MutableIntState,
    private val status: MutableState<String?>,
    private val update: MutableState<UpdateInfo?>,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // Setting downloading first disables the button, so a second click cannot start a parallel
        // download; the error is reset to an empty string, not null.
        Button(onClick = {
            downloading.value = true
            error.value = ""
            scope.launch {
                try {
                    // The progress callback writes each reported value straight into the shared
                    // int state.
                    val file = withContext(Dispatchers.IO) {
                        AppUpdateManager.download(activity, info) { value -> progress.intValue = value }
                    }
                    // Install failures, including a null file from download, land in the inner
                    // catch, so downloading is still cleared below.
                    try {
                        modernInstallUpdate(activity, file!!)
                        status.value = "Installation wurde gestartet."
                        update.value = null
                    } catch (throwable: Throwable) {
                        error.value = modernFriendly(throwable)
                    }
                    downloading.value = false
                } catch (throwable: Throwable) {
                    error.value = modernFriendly(throwable)
                    downloading.value = false
                }
            }
        }, enabled = !downloading.value) {
            Text("Installieren")
        }
    }

}
