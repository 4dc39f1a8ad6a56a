/*
 * Builds the update screen as a LazyColumn. The first item comes from UpdateItemContent, which
 * gets the check-related states. Once update holds an UpdateInfo, a card adds the version, the
 * notes, a progress bar while downloading, and the download button. All state is remembered here
 * and written by those helpers. The install-permission launcher is created here and passed to the
 * button, and pendingApk carries the downloaded file from the button to the launcher's callback.
 */
package de.jaltaro.app

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File

/** The app-update screen: the check, the offered version and its verified download. */
@Composable
fun UpdateScreen(api: JaltaRoApi) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val update = remember { mutableStateOf<UpdateInfo?>(null) }
    // Read as a percentage: 45 draws the bar at 0.45.
    val progress = remember { mutableIntStateOf(0) }
    // An APK that waits until the app may install packages; only the launcher callback below
    // clears it.
    val pendingApk = remember { mutableStateOf<File?>(null) }
    // Back from the install setting: the waiting APK is installed once the app may do so.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val apk = pendingApk.value
        // Permission is checked again on return. If the user came back without granting it, the
        // file stays pending and no status appears.
        if (apk != null && context.packageManager.canRequestPackageInstalls()) {
            // Cleared before installing, so one return from the setting starts at most one install
            // of this file.
            pendingApk.value = null
            runCatching { modernInstallUpdate(context, apk) }
                .onSuccess { status.value = "Installation wurde gestartet." }
                .onFailure { status.value = JaltaRoModernUi.modernFriendly(it) }
        }
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The helper returns item content that is applied to this item's scope.
        item { UpdateItemContent(scope, checking, downloading, error, status, update)(this) }
        // update is read while the list is built, so the card appears as soon as it is set and
        // goes when it is cleared.
        val info = update.value
        if (info != null) item {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                Column(Modifier.padding(12.dp)) {
                    ModernUpdateVersionText(info)()
                    if (info.notes.isNotBlank()) Text(info.notes, Modifier.padding(horizontal = 12.dp))
                    if (downloading.value) LinearProgressIndicator({ progress.intValue / 100f }, Modifier.fillMaxWidth().padding(12.dp))
                    UpdateButtonContent(scope, context, info, launcher, downloading, progress, update, status, pendingApk)
                }
            }
        }
    }
}
