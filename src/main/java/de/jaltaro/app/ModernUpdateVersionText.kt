/*
 * Shows the update's version name and build number as one bold, full-width line in the
 * on-primary-container colour.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ModernUpdateVersionText(
    private val info: UpdateInfo,
) : @Composable () -> Unit {

    @Composable
    override operator fun invoke() {
        // For versionName 2.1 and versionCode 42 this reads "Version 2.1 · Build 42".
        Text(
            "Version ${info.versionName} · Build ${info.versionCode}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold
        )
    }

}
