/*
 * Shows an extended floating action button with an add icon and a "Hinzufügen" label, but only
 * when a click handler is given. A null handler renders nothing.
 */
package de.jaltaro.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ModernShellFloatingButton(floating: (() -> Unit)?) {
    if (floating != null) {
        ExtendedFloatingActionButton(
            onClick = floating,
            shape = RoundedCornerShape(18.dp),
            containerColor = JaltaRoModernUi.ModernBlue,
            contentColor = Color.White,
        ) {
            // The icon has no content description, so accessibility services read only the text
            // label beside it.
            Icon(Icons.Rounded.Add, contentDescription = null)
            Text("Hinzufügen")
        }
    }
}
