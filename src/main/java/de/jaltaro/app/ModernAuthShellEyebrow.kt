/*
 * Shows a short bold label with small padding, using the theme's onPrimaryContainer color.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ModernAuthShellEyebrow(
  eyebrow: String,
) {
  Text(
    text = eyebrow,
    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
    color = MaterialTheme.colorScheme.onPrimaryContainer,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelMedium,
  )
}
