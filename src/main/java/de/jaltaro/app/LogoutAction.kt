package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Logs out on the IO dispatcher, then clears key and session and returns to the login screen. */
private class LogoutAction(
    private val api: JaltaRoApi,
    private val masterKey: MutableState<SecretKeySpec?>,
    private val session: MutableState<SessionData?>,
    private val screen: MutableState<ModernScreen>,
) {
    suspend operator fun invoke() {
        // A failed logout is ignored; key, session and screen are cleared either way.
        runCatching { withContext(Dispatchers.IO) { api.logout() } }
        // The key is cleared before the screen changes.
        masterKey.value = null
        session.value = null
        screen.value = ModernScreen.LOGIN
    }
}
