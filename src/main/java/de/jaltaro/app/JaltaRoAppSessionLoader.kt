/*
 * A suspending loader that fetches the current session data through the API and does not use the
 * scope argument.
 */
package de.jaltaro.app

import kotlinx.coroutines.CoroutineScope

private class JaltaRoAppSessionLoader(
    private val api: JaltaRoApi,
) : suspend (CoroutineScope) -> SessionData {
    override suspend fun invoke(scope: CoroutineScope): SessionData = api.me()
}
