/*
 * Renders one user's admin card: name, email with role, storage usage against quota and session
 * count, then controls chosen from both the target user's role and the acting user's role. Changes
 * are not applied here. A role change or active toggle goes to onUpdate, with null for whichever
 * field is unchanged. Revocation goes to onRevoke.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AdminUserCardContent(
    user: AdminUser,
    actorRole: String,
    onRevoke: (AdminUser) -> Unit,
    onUpdate: (AdminUser, String?, Boolean?) -> Unit,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(user.displayName, fontWeight = FontWeight.Bold)
        Text("${user.email} · ${JaltaRoModernUi.modernRole(user.role)}", style = MaterialTheme.typography.bodySmall)
        Text("${JaltaRoModernUi.modernBytes(user.usedBytes)} von ${JaltaRoModernUi.modernBytes(user.quotaBytes)} · ${user.sessionCount} Sitzung(en)", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Owner accounts get no active switch, so an owner cannot be deactivated from this card.
        if (user.role != "owner") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Aktiv", modifier = Modifier.weight(1f))
                // The role argument is null, so only the active flag is reported as changed.
                Switch(user.active, { onUpdate(user, null, it) })
            }
        }

        // An owner actor may switch the role of, and revoke, any non-owner. An admin actor may
        // only revoke members. Every other pairing shows no action buttons.
        if (actorRole == "owner" && user.role != "owner") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Flips between admin and member: an admin target yields "member", while any other
                // non-owner role, member included, yields "admin". Active is passed as null.
                OutlinedButton({ onUpdate(user, if (user.role == "admin") "member" else "admin", null) }) { Text(if (user.role == "admin") "Zu Mitglied" else "Zu Admin", maxLines = 2, softWrap = true) }
                TextButton({ onRevoke(user) }) { Text("Zugriff entziehen") }
            }
        } else if (actorRole == "admin" && user.role == "member") {
            TextButton({ onRevoke(user) }) { Text("Zugriff entziehen") }
        }
    }
}
