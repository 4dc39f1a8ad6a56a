/*
 * Provides the button that creates a folder. It does nothing without a binding. It checks the
 * typed name with FileNameRules.folder, whose result is unused and which signals a bad name only
 * by throwing. A valid name sets creating and launches FilesCreateFolderJob, which clears that
 * flag when it ends.
 */
package de.jaltaro.app.update

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.jaltaro.app.FileNameRules
import de.jaltaro.app.FileOperations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class FilesCreateButton(
    private val binding: FileOperations.Binding?,
    private val name: MutableState<String>,
    private val issue: MutableState<String>,
    private val creating: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val create: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Creating is set before the launch, and enabled then turns false, so a second tap cannot
        // start a second job while one runs.
        TextButton(
            onClick = {
                if (binding == null) return@TextButton
                try {
                    // A rejected name is shown through FileOperations.friendly and stops the click
                    // before any job starts.
                    FileNameRules.folder(name.value)
                } catch (exception: Exception) {
                    issue.value = FileOperations.friendly(exception)
                    return@TextButton
                }
                creating.value = true
                scope.launch { FilesCreateFolderJob(binding, name, create, issue, creating).run() }
            },
            enabled = !creating.value && name.value.isNotBlank() && binding != null,
            content = { Text("Erstellen") },
        )
    }
}
