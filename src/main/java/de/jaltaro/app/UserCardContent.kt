/*
 * Draws one admin user's card with an initial avatar, name and email, a status label, a summary
 * line and a row of actions. The card keeps no state of its own. Every action is passed outward
 * through onUpdate or onRevoke. An update carries the user, a target role and either a new active
 * flag or null. While busy is true, all three buttons are disabled together.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jaltaro.app.JaltaRoModernUi.ModernSuccess
import de.jaltaro.app.JaltaRoModernUi.modernBytes
import de.jaltaro.app.JaltaRoModernUi.modernRole

/** Content of one user card in the admin list. */
@Composable
internal fun ColumnScope.UserCardContent(
    user: AdminUser,
    busy: Boolean,
    onUpdate: (AdminUser, String, Boolean?) -> Unit,
    onRevoke: (AdminUser) -> Unit,
) {
    // Stacks the header row, the summary line and the action row with 11dp of space between them.
    Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = CircleShape,
                color = if (user.active) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // Shows the upper-cased first character of the name, so "anna" becomes "A". An
                // empty name leaves the circle holding only its padding.
                Text(user.displayName.take(1).uppercase(), Modifier.padding(10.dp), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(11.dp))
            // The weight gives this column all the width the avatar and status label leave over,
            // so long names and emails are cut off with an ellipsis instead of pushing the label
            // out.
            Column(Modifier.weight(1f)) {
                Text(user.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Active users get the ModernSuccess color, and blocked users get a fixed color.
            Text(if (user.active) "Aktiv" else "Gesperrt", style = MaterialTheme.typography.labelMedium, color = if (user.active) ModernSuccess else Color(0xFFC72E46), fontWeight = FontWeight.Bold)
        }
        // The role and byte count go through the modernRole and modernBytes helpers, while
        // sessionCount is shown as is.
        Text("${modernRole(user.role)} · ${modernBytes(user.usedBytes)} belegt · ${user.sessionCount} Sitzungen", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The two outlined buttons each take weight 1f and split the width that the revoke button
        // leaves. For the owner, only the revoke button is in the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The owner's role and status can't be changed here.
            if (user.role != "owner") {
                // Keeps the current role and negates the flag, so an active user sends
                // onUpdate(user, role, false).
                OutlinedButton({ onUpdate(user, user.role, !user.active) }, Modifier.weight(1f), enabled = !busy, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) {
                    Text(if (user.active) "Sperren" else "Entsperren")
                }
                // Switches between "admin" and "member", so any other non-owner role becomes
                // "admin". The third argument is null here, while the status button passes the
                // flipped flag.
                OutlinedButton({ onUpdate(user, if (user.role == "admin") "member" else "admin", null) }, Modifier.weight(1f), enabled = !busy, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) {
                    // The label names the role a click switches to, not the user's current role.
                    Text(if (user.role == "admin") "Nutzer" else "Admin")
                }
            }
            // This button is outside the owner check, so it also appears on the owner's card and
            // is disabled only by busy.
            TextButton({ onRevoke(user) }, enabled = !busy) {
                Icon(Icons.Rounded.GppMaybe, null)
                Spacer(Modifier.width(5.dp))
                Text("Entziehen")
            }
        }
    }
}
