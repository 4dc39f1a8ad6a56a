package de.jaltaro.app

/**
 * Exceptions from api.me() are not caught here; callers must handle them.
 * Any failure from api.me() reaches the caller uncaught.
 */
internal suspend fun loadSession(api: JaltaRoApi): SessionData =
  api.me()
