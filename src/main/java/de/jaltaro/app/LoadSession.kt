package de.jaltaro.app

/**
 * Exceptions from api.me() are not caught here; callers must handle them.
 */
private suspend fun loadSession(api: JaltaRoApi): SessionData = api.me()
