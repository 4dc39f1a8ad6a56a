/*
 * Supplies the row content that shows the single text label Aktualisieren.
 */
package de.jaltaro.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val refreshLabelContent: @Composable RowScope.() -> Unit = {
  Text("Aktualisieren")
}
