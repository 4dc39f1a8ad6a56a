/*
 * Renders the update card: a heading, an explanation, a button that asks UpdateChecker for a newer
 * version, and the current status message. The check runs in the given scope and writes its
 * outcome into the shared updateInfo and status states, which other composables also read. The
 * checking state marks a check in progress and drives the button's spinner. The button is disabled
 * while either a check or a download is running.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun UpdateScreenCardContent(
    scope: CoroutineScope,
    checking: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    status: MutableState<String>,
    updateInfo: MutableState<UpdateInfo?>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Aktualisierung", fontWeight = FontWeight.Bold)
        Text(
            "Neue Versionen werden verschlüsselt über deinen eigenen " +
                "Dateihafen-Server geladen und vor der Installation " +
                "geprüft.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Remembered only per scope, so the click writes to the state objects captured when the
        // lambda was first built.
        val updateOnClick: () -> Unit = remember(scope) {
            {
                // Set before launching so the button disables and shows the spinner immediately,
                // before the coroutine first runs.
                checking.value = true
                status.value = "Update-Server wird geprüft …"
                scope.launch {
                    // Each callback overwrites updateInfo, so an empty or failed check also clears
                    // any earlier offer. The error text becomes the status unchanged.
                    UpdateChecker.check(
                        onUpdateFound = { info ->
                            updateInfo.value = info
                            status.value =
                                "Version ${UpdateChecker.versionDisplayName(info.versionName)} ist verfügbar."
                        },
                        onNoUpdate = {
                            updateInfo.value = null
                            status.value = "Keine neue Version gefunden. Diese App ist aktuell."
                        },
                        onError = { error ->
                            updateInfo.value = null
                            status.value = error
                        },
                    )
                    // Runs only after check has returned, so the button stays disabled for the
                    // whole check.
                    checking.value = false
                }
            }
        }
        // For example, checking false and downloading true gives false, so no new check can start
        // while an APK is downloading.
        val updateEnabled = checking.value == false && downloading.value == false

        Button(
            onClick = updateOnClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = updateEnabled,
        ) {
            if (checking.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Update-Server wird geprüft")
                }
            } else {
                Text("Auf neue Version prüfen")
            }
        }
        // A blank status hides the message line entirely.
        if (status.value.isNotBlank()) {
            // Messages that mention a failure ("fehl…") are shown in the error colour.
            Text(
                status.value,
                color =
                    if (status.value.contains("fehl", ignoreCase = true)) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
