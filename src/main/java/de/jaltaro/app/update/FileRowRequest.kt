/*
 * Runs one trash or restore action for a file row. The request function updates the row's states
 * before it launches a coroutine, then calls FileTrashActions.apply off the main thread through
 * FileRowRequest. On success it marks the row removed or restored, and on failure it shows a
 * message.
 */
package de.jaltaro.app.update

import android.content.Context
import androidx.compose.runtime.MutableState
import de.jaltaro.app.FileTrashActions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class FileRowRequest(
    private val context: Context,
    private val cookie: String,
    private val id: String,
    private val restore: Boolean,
) {
    suspend fun run() {
        FileTrashActions.apply(context, cookie, id, restore)
    }
}

/** Runs one trash or restore request of a FileRowContent row and keeps its states current. */
internal fun request(
    scope: CoroutineScope,
    session: MutableState<String>,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    confirm: MutableState<Boolean>,
    context: Context,
    id: String,
    removed: MutableState<Boolean>,
    restore: Boolean,
) {
    // These states are set before the launch, so the confirmation closes and the row shows it is
    // busy straight away.
    working.value = true
    error.value = ""
    confirm.value = false
    scope.launch {
        try {
            // session.value is read when the coroutine runs, so the request uses the session
            // captured by the menu's delete entry.
            withContext(Dispatchers.IO) { FileRowRequest(context, session.value, id, restore).run() }
            // A trash request sets removed to true, and a restore request sets it to false.
            removed.value = !restore
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as an error, so the scope can stop the
            // coroutine.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Aktion fehlgeschlagen. Bitte aktualisieren und erneut versuchen."
        } finally {
            // The busy flag is cleared on success, on failure and on cancellation.
            working.value = false
        }
    }
}
