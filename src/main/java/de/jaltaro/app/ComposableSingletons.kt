package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Constant button contents shared by the account screen. */
object ComposableSingletons {
    val logoutLabel: @Composable RowScope.() -> Unit = { Text("Abmelden", fontWeight = FontWeight.Bold) }
}
