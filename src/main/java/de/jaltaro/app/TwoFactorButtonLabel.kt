/*
 * Shows the two-factor button text, switching to a progress label while busy is true.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TwoFactorButtonLabel(busy: Boolean) { Text(if (busy) "Code wird geprüft …" else "Weiter") }
