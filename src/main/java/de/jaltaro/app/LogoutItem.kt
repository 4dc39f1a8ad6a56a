/*
 * Shows logout as a 52dp-tall, full-width outlined button with 16dp corners and red content. A tap
 * calls onLogout directly, and the button needs no session data.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class LogoutItem(
    private val onLogout: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The colour override changes only the content colour. The outline keeps the default
        // outlined-button border.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFC72E46)),
            content = ComposableSingletons.logoutLabel
        )
    }
}
