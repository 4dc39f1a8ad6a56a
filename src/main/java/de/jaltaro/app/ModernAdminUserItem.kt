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

/**
 * T1 and T2 are not constrained here and are only forwarded to ModernAdminUserCard through
 * onUpdate.
 */
@Composable
internal fun <T1, T2> LazyItemScope.ModernAdminUserItem(
  items: List<AdminUser>,
  index: Int,
  busy: Boolean,
  onUpdate: (AdminUser, T1, T2) -> Unit,
  onRevoke: (AdminUser) -> Unit,
) {
  // Throws if index is outside items, so index must come from the same list.
  val user = items[index]
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(20.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) {
    ModernAdminUserCard(user, busy, onUpdate, onRevoke)
  }
}
