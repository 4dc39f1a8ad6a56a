package de.jaltaro.app

import androidx.compose.runtime.MutableState

/**
 * Only the email is trimmed; the password and code are sent exactly as given, a null code as none.
 */
suspend fun submitLogin(
    api: JaltaRoApi,
    submittedPassword: String,
    code: String?,
    email: MutableState<String>,
): LoginResult = api.login(email.value.trim(), submittedPassword, code.orEmpty())
