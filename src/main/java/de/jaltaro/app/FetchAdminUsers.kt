/*
 * Fetches the admin user list by handing the call straight to the API client.
 */
package de.jaltaro.app

suspend fun JaltaRoModernUi.fetchAdminUsers(api: JaltaRoApi): List<AdminUser> {
    return api.listAdminUsers()
}
