/*
 * Draws one admin-user row of a lazy list as a full-width rounded card, picking the user by index
 * and passing the card body to AdminUserCardContent.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AdminUserItemContent(
    private val items: List<AdminUser>,
    private val actorRole: String,
    private val onRevoke: (AdminUser) -> Unit,
    private val onUpdate: (AdminUser, String, String) -> Unit,
) {
    @Composable
    @Suppress("unused")
    fun LazyItemScope.Content(index: Int) {
        val user = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            // A null role or active flag keeps the user's current value, and the flag then reaches
            // onUpdate as the string "true" or "false".
            AdminUserCardContent(user, actorRole, onRevoke) { one, role, active -> onUpdate(one, role ?: one.role, (active ?: one.active).toString()) }
        }
    }
}
