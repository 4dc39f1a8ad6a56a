/*
 * Lays out one cloud entry as a padded row: a fixed-width type label, the name, the size for files
 * and a share button for shareable folders. Kinds other than "folder" and "file" get an extension
 * label but no size and no button.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private class FileItemRow(
    private val item: CloudItem,
    private val canShare: Boolean,
    private val onShare: (CloudItem) -> Unit
) {
    @Composable
    @Suppress("unused")
    fun ColumnScope.Content() {
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Folders show "ORDNER"; anything else shows the text after the last dot, upper-cased
            // and cut to five characters, or "DATEI" when the name has no dot, e.g. "report.docx"
            // gives "DOCX" and "a.markdown" gives "MARKD".
            val label = if (item.kind == "folder") "ORDNER" else item.name.substringAfterLast('.', "DATEI").uppercase().take(5)
            Text(
                label,
                modifier = Modifier.width(58.dp),
                color = JaltaRoModernUi.ModernBlue,
                style = MaterialTheme.typography.labelSmall
            )
            // weight(1f) gives the name column the space left between label and button, so a long
            // name is cut to one line with an ellipsis instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (item.kind == "file") {
                    Text(
                        JaltaRoModernUi.modernBytes(item.size),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            if (canShare && item.kind == "folder") {
                TextButton(onClick = { onShare(item) }) { Text("Teilen") }
            }
        }
    }
}
