/*
 * Sends a login request with the trimmed email, the untrimmed password and the given code.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState

suspend fun loginNowRequest(
    api: JaltaRoApi,
    code: String,
    email: MutableState<String>,
    password: MutableState<String>,
): LoginResult = api.login(email.value.trim(), password.value, code)
