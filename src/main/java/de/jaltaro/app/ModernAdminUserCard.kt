package de.jaltaro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Body of one account card; the role/active callback has UserCardContent's shape. */
@Composable
internal fun ColumnScope.ModernAdminUserCard(
    user: AdminUser,
    busy: Boolean,
    onUpdate: (AdminUser, String, Boolean?) -> Unit,
    onRevoke: (AdminUser) -> Unit,
) {
    UserCardContent(user, busy, onUpdate, onRevoke)
}
