/*
 * Pairs a numeric response code with its parsed JSON body.
 */
package de.jaltaro.app

import org.json.JSONObject

internal data class JsonResponse(val code: Int, val json: JSONObject)
