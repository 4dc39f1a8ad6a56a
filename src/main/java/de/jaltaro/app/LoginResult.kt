/*
 * Tells whether a second factor is needed; session stays null unless supplied.
 */
package de.jaltaro.app

data class LoginResult(
    val twoFactorRequired: Boolean,
    val session: SessionData? = null
)
