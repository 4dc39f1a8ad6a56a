/*
 * Builds the account menu as a padded column with a notifications row and an update row. Owner and
 * admin sessions also get a user-management row. Outline-coloured dividers separate the rows, and
 * each row fires its own callback when tapped.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AccountMenuContent(
    private val notificationCount: Int,
    private val onReadNotifications: () -> Unit,
    private val onUpdate: () -> Unit,
    private val session: SessionData,
    private val onAdmin: () -> Unit
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(8.dp)) {
            // The subtitle depends on the count. Only 0 gives the no-news text; any other value is
            // printed as a number, so 3 gives "3 neue Hinweise".
            JaltaRoModernUi.ModernAccountAction("🔔", "Benachrichtigungen", if (notificationCount == 0) "Keine neuen Hinweise" else "$notificationCount neue Hinweise", onReadNotifications)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.outline)
            JaltaRoModernUi.ModernAccountAction("↻", "App-Update", "Version ${BuildConfig.VERSION_NAME} · Build ${BuildConfig.VERSION_CODE}", onUpdate)
            // User management is only offered to owners and admins
            if (session.user.role == "owner" || session.user.role == "admin") {
                // The divider sits inside the branch, so for other roles the update row ends the
                // column without a trailing divider. Role matching is exact and case-sensitive, so
                // "Admin" would not qualify.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.outline)
                JaltaRoModernUi.ModernAccountAction("⚙", "Benutzerverwaltung", "Konten, Rollen und Einladungen", onAdmin)
            }
        }
    }
}
