package de.jaltaro.app

/**
 * Any failure from api.me() reaches the caller uncaught.
 */
internal suspend fun loadSession(api: JaltaRoApi): SessionData =
  api.me()
