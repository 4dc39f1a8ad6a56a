/*
 * Renders one admin user from a list as a full-width card with rounded corners on the theme's
 * surface color, leaving its contents and actions to ModernAdminUserCard.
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

@Composable
internal fun LazyItemScope.ModernAdminUserItem(
  items: List<AdminUser>,
  index: Int,
  busy: Boolean,
  onUpdate: (AdminUser, String, Boolean?) -> Unit,
  onRevoke: (AdminUser) -> Unit,
) {
  // The index must lie within items, or this lookup throws.
  val user = items[index]
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    // Busy state and both callbacks pass through unchanged.
    ModernAdminUserCard(user, busy, onUpdate, onRevoke)
  }
}
