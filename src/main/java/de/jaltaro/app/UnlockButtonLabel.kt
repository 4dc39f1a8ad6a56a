/*
 * Shows the unlock button text, switching to a progress label while busy is true.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UnlockButtonLabel(busy: Boolean) { Text(if (busy) "Tresor wird entsperrt …" else "Tresor öffnen") }
