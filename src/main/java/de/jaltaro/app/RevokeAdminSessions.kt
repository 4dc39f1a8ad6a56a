/*
 * Revokes all sessions of an admin user by id on the IO dispatcher.
 */
package de.jaltaro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun revokeAdminSessions(api: JaltaRoApi, user: AdminUser): Unit =
    withContext(Dispatchers.IO) { api.revokeAdminUserSessions(user.id) }
