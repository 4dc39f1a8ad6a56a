/*
 * Returns the API's answer to whether the server is online.
 */
package de.jaltaro.app

suspend fun serverOnlineCheck(api: JaltaRoApi): Boolean = api.serverOnline()
