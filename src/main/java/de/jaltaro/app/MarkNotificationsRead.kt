/*
 * POSTs an empty JSON body to the notifications-read endpoint and returns the JSON reply.
 */
package de.jaltaro.app

import org.json.JSONObject

suspend fun JaltaRoModernUi.markNotificationsRead(api: JaltaRoApi): JSONObject {
    return modernApiJson(api, "/api/v1/notifications/read", method = "POST", body = JSONObject())
}
