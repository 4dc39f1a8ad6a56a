/*
 * Labels the two-factor submit button and shows a progress text while busy is true.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ModernTwoFactorButtonText(busy: Boolean) {
    Text(if (busy) "Code wird geprüft …" else "Tresor öffnen", fontWeight = FontWeight.Bold)
}
