/*
 * Renders one file or folder row from fixed constructor values and MutableState holders that the
 * caller owns, so reading their values here makes Compose redraw the row when they change. Tapping
 * the text column calls onOpen. The trailing control depends on removedState: a removed item gets
 * a restore button that calls request, and any other item gets an actions menu. Delete only raises
 * confirmState, so the confirmation and the deletion are left to whoever observes that state.
 */
package de.jaltaro.app.update

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

// Card body of a single file row: name, size or state, actions menu, progress and error line.
internal class FileRowContent(
    private val busy: Boolean,
    private val onOpen: (Any) -> Unit,
    private val item: Any,
    private val sessionState: MutableState<String>,
    private val workingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val confirmState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val id: String,
    private val removedState: MutableState<Boolean>,
    private val name: String,
    private val folder: Boolean,
    private val size: Long,
    private val menuState: MutableState<Boolean>,
    private val onShare: (Any) -> Unit,
    private val onVersions: (Any) -> Unit
) {
    /**
     * As a ColumnScope extension declared inside the class, it can only be called where both a
     * ColumnScope receiver and this instance are in scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name column all the width the trailing button leaves. The
                // tap is off while busy, working or removed, so a trashed or in-progress item
                // cannot be opened.
                Column(
                    Modifier
                        .weight(1f)
                        .clickable(enabled = !busy && !workingState.value && !removedState.value) { onOpen(item) }
                        .padding(vertical = 8.dp),
                ) {
                    Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                    // The order of the branches matters: removedState is checked first, so a
                    // trashed folder shows the trash label rather than the folder label. Only
                    // files that are not removed show their size, formatted for the context's
                    // locale.
                    Text(
                        when {
                            removedState.value -> "Im Papierkorb"
                            folder -> "Ordner"
                            else -> Formatter.formatShortFileSize(context, size)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A removed item gets no menu. The restore button passes the shared states, the id
                // and true to request, together with the row's scope and context.
                if (removedState.value) {
                    TextButton(
                        onClick = { request(scope, sessionState, workingState, errorState, confirmState, context, id, removedState, true) },
                        enabled = !workingState.value && !busy,
                    ) { Text("Wiederherstellen") }
                } else {
                    Box(contentAlignment = Alignment.TopStart) {
                        // Disabling this button while busy or working does not close a menu that
                        // is already open.
                        TextButton(onClick = { menuState.value = true }, enabled = !busy && !workingState.value) {
                            Text("Mehr")
                        }
                        // Each item sets menuState to false before acting, so the menu does not
                        // stay expanded after navigation or sharing.
                        DropdownMenu(expanded = menuState.value, onDismissRequest = { menuState.value = false }) {
                            // Folders get only the delete entry.
                            if (!folder) {
                                DropdownMenuItem(text = { Text("Öffnen") }, onClick = { menuState.value = false; onOpen(item) })
                                DropdownMenuItem(text = { Text("Teilen") }, onClick = { menuState.value = false; onShare(item) })
                                DropdownMenuItem(text = { Text("Version hochladen") }, onClick = { menuState.value = false; onVersions(item) })
                            }
                            DropdownMenuItem(text = { Text("Löschen") }, onClick = {
                                menuState.value = false
                                confirmState.value = true
                            })
                        }
                    }
                }
            }
            // The progress bar and the error line sit below the row, inside the outer Column.
            if (workingState.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The error line is hidden only while errorState holds an empty string, so clearing an
            // error means setting it to "".
            if (errorState.value.isNotEmpty()) {
                Text(errorState.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
