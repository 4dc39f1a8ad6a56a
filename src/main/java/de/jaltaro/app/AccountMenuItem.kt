/*
 * Wraps the account menu in a rounded, full-width surface card for one lazy-list entry. All five
 * constructor values go straight to AccountMenuContent, which builds the rows, so this class keeps
 * no state of its own and only supplies the card frame.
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

class AccountMenuItem(
    private val notificationCount: Int,
    private val onReadNotifications: () -> Unit,
    private val onUpdate: () -> Unit,
    private val session: SessionData,
    private val onAdmin: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // This uses the same frame as the biometric card, with 20dp corners and the surface
        // colour. The card's ColumnScope receiver becomes the argument for AccountMenuContent.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) { AccountMenuContent(notificationCount, onReadNotifications, onUpdate, session, onAdmin)(this) }
    }
}
