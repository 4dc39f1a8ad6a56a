/*
 * Any exception from the online check is returned as false instead of being propagated.
 */
package de.jaltaro.app

suspend fun serverOnlineOrFalse(api: JaltaRoApi): Boolean {
    return runCatching { api.serverOnline() }.getOrDefault(false)
}
