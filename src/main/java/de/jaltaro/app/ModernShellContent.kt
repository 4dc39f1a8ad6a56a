/*
 * Hands the scaffold's inner padding to the supplied content lambda unchanged.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

@Composable
fun ModernShellContent(innerPadding: PaddingValues, content: @Composable (PaddingValues) -> Unit) {
    content(innerPadding)
}
