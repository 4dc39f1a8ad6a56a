/*
 * Logs in with the entered email, trimmed of spaces around it, plus the given secret and code.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

internal suspend fun loginNow(
    api: JaltaRoApi,
    secret: String,
    code: String,
    email: MutableState<String>,
): LoginResult {
    return api.login(
        email.value.trim(),
        secret,
        code,
    )
}
