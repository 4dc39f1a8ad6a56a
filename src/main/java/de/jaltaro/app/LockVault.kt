package de.jaltaro.app

import androidx.compose.runtime.MutableState
import javax.crypto.spec.SecretKeySpec

/** Drops the vault key; the session stays, so the unlock screen follows. */
suspend fun lockVault(
    api: JaltaRoApi,
    masterKey: MutableState<SecretKeySpec?>,
    session: MutableState<SessionData?>,
    screen: MutableState<ModernScreen>,
) {
    masterKey.value = null
    screen.value = if (session.value != null) ModernScreen.UNLOCK else ModernScreen.LOGIN
}
