/*
 * Creates the folder through FileOperations. On success it closes the create dialog, on failure it
 * shows a friendly message, and in every case it clears the busy flag.
 */
package de.jaltaro.app.update

import androidx.compose.runtime.MutableState
import de.jaltaro.app.FileOperations
import java.util.concurrent.CancellationException

internal class FilesCreateFolderJob(
    private val binding: FileOperations.Binding,
    private val name: MutableState<String>,
    private val create: MutableState<Boolean>,
    private val issue: MutableState<String>,
    private val creating: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            FileOperations.createFolder(binding, name.value)
            // The create dialog closes only after the folder was made.
            create.value = false
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the scope can stop the job.
            throw exception
        } catch (exception: Exception) {
            issue.value = FileOperations.friendly(exception)
        } finally {
            creating.value = false
        }
    }
}
