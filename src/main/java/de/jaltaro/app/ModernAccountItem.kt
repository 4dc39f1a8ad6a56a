/*
 * Renders a theme-mode picker as a card whose three filter chips mirror the themeMode passed in
 * and report taps through onThemeMode. The card keeps no state of its own: the caller owns the
 * current mode, and the highlighted chip changes only when the card is composed again with a new
 * themeMode value.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Card in the account list for choosing the theme mode. */
internal class ModernAccountItem(
    private val themeMode: ModernThemeMode,
    private val onThemeMode: (ModernThemeMode) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Darstellung", fontWeight = FontWeight.ExtraBold)
                // The chips share one Row with 7 dp gaps and no wrapping, so on narrow widths the
                // three labels compete for the same line.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // At most one chip is selected, since each compares themeMode with a different
                    // ModernThemeMode value. Tapping the chip that is already selected still calls
                    // onThemeMode with that same value.
                    FilterChip(
                        selected = themeMode == ModernThemeMode.SYSTEM,
                        onClick = { onThemeMode(ModernThemeMode.SYSTEM) },
                        label = { Text("System") })
                    FilterChip(
                        selected = themeMode == ModernThemeMode.LIGHT,
                        onClick = { onThemeMode(ModernThemeMode.LIGHT) },
                        label = { Text("Hell") })
                    FilterChip(
                        selected = themeMode == ModernThemeMode.DARK,
                        onClick = { onThemeMode(ModernThemeMode.DARK) },
                        label = { Text("Dunkel") })
                }
                // The card itself writes nothing anywhere; it only forwards the chosen mode
                // through onThemeMode.
                Text(
                    "Die Auswahl bleibt auf diesem Gerät gespeichert.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

}
