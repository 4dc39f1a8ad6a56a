/*
 * Sends a DELETE request for one owned share by its id and returns the JSON reply.
 */
package de.jaltaro.app

import org.json.JSONObject

suspend fun JaltaRoModernUi.deleteShareRequest(api: JaltaRoApi, share: ModernOwnedShare): JSONObject {
    return modernApiJson(api, "/api/v1/shares/${share.id}", method = "DELETE")
}
