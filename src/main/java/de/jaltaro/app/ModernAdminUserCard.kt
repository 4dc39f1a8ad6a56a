package de.jaltaro.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Body of one account card; the role/active callback has UserCardContent's shape. */
@Composable
@Suppress("UNCHECKED_CAST")
internal fun <T1, T2> ColumnScope.ModernAdminUserCard(
    user: AdminUser,
    busy: Boolean,
    onUpdate: (AdminUser, T1, T2) -> Unit,
    onRevoke: (AdminUser) -> Unit,
) {
    UserCardContent(user, busy, onUpdate as (AdminUser, String, Boolean?) -> Unit, onRevoke)
}
