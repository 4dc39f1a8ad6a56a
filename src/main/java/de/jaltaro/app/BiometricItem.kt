/*
 * Renders one full-width lazy-list entry as a surface-coloured card with 20dp rounded corners and
 * hands its body to BiometricItemContent. The support flag, the enabled flag, the toggle callback
 * and the session are passed through unchanged.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BiometricItem(
    private val biometricSupported: Boolean,
    private val biometricEnabled: Boolean,
    private val onBiometric: (Boolean) -> Unit,
    private val session: SessionData
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The card's content lambda runs in a ColumnScope. That scope is passed as the argument
        // when BiometricItemContent is invoked, so its body lays out inside the card's column.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) { BiometricItemContent(biometricSupported, biometricEnabled, onBiometric, session)(this) }
    }
}
