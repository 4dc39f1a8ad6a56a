package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun ModernSharedCardContent(
    opened: OpenedInternalShare,
    sharedPath: MutableState<String>,
    onCloseShare: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Back steps up one level: "a/b" becomes "a", and "a" becomes "" because
        // substringBeforeLast falls back to "" when there is no '/'. Only a blank path closes the
        // share, so leaving takes one press per level.
        TextButton(
            onClick = {
                if (sharedPath.value.isBlank()) onCloseShare() else sharedPath.value = sharedPath.value.substringBeforeLast('/', "")
            },
            contentPadding = PaddingValues(0.dp),
        ) { ModernSharedButtonLabel(sharedPath) }
        // At the root only the share name shows; deeper down, the path is appended after " / ".
        Text(
            if (sharedPath.value.isBlank()) opened.rootName else opened.rootName + " / " + sharedPath.value,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            opened.permission.modernPermission() + " · " + opened.items.size + " Einträge",
            color = Color(4290364633L),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
