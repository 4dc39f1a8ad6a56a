/*
 * Supplies the row content that shows the single text label Discord.
 */
package de.jaltaro.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val discordLabelContent: @Composable RowScope.() -> Unit = {
  Text("Discord")
}
