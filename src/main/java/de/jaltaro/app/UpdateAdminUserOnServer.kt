/*
 * Forwards an admin user's role and enabled change to the API.
 */
package de.jaltaro.app

suspend fun updateAdminUserOnServer(
    api: JaltaRoApi,
    user: AdminUser,
    role: String,
    enabled: Boolean
): AdminUser = api.updateAdminUser(user, role, enabled)
