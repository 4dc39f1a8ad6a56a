/*
 * Revokes the given user's sessions on the server by user id; failures reach the caller.
 */
package de.jaltaro.app

suspend fun revokeSessionsOfAdminUser(api: JaltaRoApi, user: AdminUser) {
    api.revokeAdminUserSessions(user.id)
}
