/*
 * Renders the header of an opened internal share and the row for each shared item, driven by a
 * shared `sharedPath` state that holds a slash-separated path inside the share, where blank means
 * the share root. The back button shortens that path one segment per tap and calls `onCloseShare`
 * only once it is already blank. Item rows pick an icon and colours from the item's kind, MIME
 * type and name.
 */
package de.jaltaro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jaltaro.app.JaltaRoModernUi.modernBadge
import de.jaltaro.app.JaltaRoModernUi.modernBytes
import de.jaltaro.app.JaltaRoModernUi.modernIsImage
import de.jaltaro.app.JaltaRoModernUi.modernIsVideo
import de.jaltaro.app.JaltaRoModernUi.modernPermission

@Composable
internal fun ModernSharedCardContent(
    opened: OpenedInternalShare,
    sharedPath: MutableState<String>,
    onCloseShare: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(
            onClick = {
                if (sharedPath.value.isBlank()) onCloseShare() else sharedPath.value = sharedPath.value.substringBeforeLast('/', "")
            },
            contentPadding = PaddingValues(0.dp),
        ) { ModernSharedButtonLabel(sharedPath) }
        Text(
            if (sharedPath.value.isBlank()) opened.rootName else opened.rootName + " / " + sharedPath.value,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            opened.permission.modernPermission() + " · " + opened.entries.size + " Einträge",
            color = Color(0xFFB9C4D9),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// Card content for one shared item: type badge, name and size, and a chevron.
class ModernSharedItemCardContent(private val item: SharedCloudItem) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
                Row(
                    Modifier.padding(13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `vid` is checked only when the item is not an image, so an item matching
                    // both counts as an image; either one selects the secondary container colours.
                    val img = modernIsImage(item.mime, item.name); val vid = !img && modernIsVideo(item.mime, item.name)
                    Box(
                        Modifier.size(48.dp).background(if(img||vid) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(15.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            if (item.kind == "folder") "▰" else if (modernIsImage(item.mime, item.name)) "▧" else if (modernIsVideo(item.mime, item.name)) "▶" else modernBadge(item.name),
                            color = if (img||vid) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onPrimaryContainer,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The weight gives this column all width left after the icon and chevron,
                    // which keeps the chevron at the right edge and lets long names ellipsize.
                    Column(Modifier.weight(1f)) {
                        Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold)
                        // Folders show "Ordner" instead of a byte size.
                        Text(if (item.kind == "folder") "Ordner" else modernBytes(item.size), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 24.sp)
                }
    }
}

/** The back button's label: one level up, or back to the list at the share's root. */
@Composable
private fun ModernSharedButtonLabel(sharedPath: MutableState<String>) {
    // Uses the same blank test as the button's click handler, so the label always matches what a
    // tap will do.
    Text(if (sharedPath.value.isBlank()) "‹ Alle Freigaben" else "‹ Zurück", color = Color.White)
}
