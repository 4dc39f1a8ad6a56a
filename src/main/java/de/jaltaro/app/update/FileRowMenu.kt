/*
 * Supplies the entries of a file row's dropdown menu. Each entry closes the menu through the
 * shared menu state before it acts. Open, share and versions hand the row item to callbacks, while
 * delete only prepares a confirmation: it captures a session into shared state and raises the
 * confirm flag, and the actual request runs later.
 */
package de.jaltaro.app.update

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.jaltaro.app.FileTrashActions

private class FileRowMenu(
    private val menu: MutableState<Boolean>,
    private val onOpen: (Any) -> Unit,
    private val item: Any,
    private val onShare: (Any) -> Unit,
    private val folder: Boolean,
    private val onVersions: (Any) -> Unit,
    private val session: MutableState<String>,
    private val context: Context,
    private val confirm: MutableState<Boolean>,
    private val error: MutableState<String>,
) {

    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(text = { Text("Öffnen") }, onClick = {
            menu.value = false
            onOpen(item)
        })
        DropdownMenuItem(text = { Text("Teilen") }, onClick = {
            menu.value = false
            onShare(item)
        })
        // Versions is offered only for non-folder rows, so a folder's menu has one entry fewer.
        if (!folder) DropdownMenuItem(text = { Text("Versionen") }, onClick = {
            menu.value = false
            onVersions(item)
        })
        HorizontalDivider()
        // Delete does not remove anything itself; the captured session and the confirm flag are
        // what a later request reads.
        DropdownMenuItem(text = { Text("Löschen") }, onClick = {
            menu.value = false
            try {
                // If capturing throws, confirm stays false, so no confirmation appears without a
                // session.
                session.value = FileTrashActions.captureSession(context)
                confirm.value = true
                // The old error is cleared only after a session was captured.
                error.value = ""
            } catch (exception: Exception) {
                // An exception without a message falls back to a fixed prompt to sign in again.
                error.value = exception.message ?: "Bitte erneut anmelden."
            }
        })
    }
}
