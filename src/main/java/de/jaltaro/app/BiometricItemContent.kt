package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The fingerprint switch; without a secure lock screen it stays off and says why. */
class BiometricItemContent(
    private val supported: Boolean,
    private val enabled: Boolean,
    private val onBiometric: (Boolean) -> Unit,
    private val session: SessionData,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(Modifier.toggleable(supported && enabled, supported, onValueChange = onBiometric), verticalAlignment = Alignment.CenterVertically) {
                Text("Fingerabdruck-Entsperrung", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                Switch(supported && enabled, null, enabled = supported)
            }
            Text(
                if (supported) "Öffnet die Dateien von ${session.user.displayName} mit deinem Fingerabdruck."
                else "Richte zuerst eine Displaysperre mit Fingerabdruck ein.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
