/*
 * Sends a PATCH that sets one share's permission and marks it unlimited, returning the JSON
 * response.
 */
package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernApiJson
import org.json.JSONObject

internal suspend fun patchShare(api: JaltaRoApi, share: ModernOwnedShare, permission: String): JSONObject =
  modernApiJson(
    api,
    "/api/v1/shares/" + share.id,
    "PATCH",
    JSONObject().put("permission", permission).put("unlimited", true),
  )
