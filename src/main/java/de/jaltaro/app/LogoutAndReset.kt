package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import javax.crypto.spec.SecretKeySpec

suspend fun logoutAndReset(
    cloudItems: SnapshotStateList<CloudItem>,
    api: JaltaRoApi,
    masterKey: MutableState<SecretKeySpec?>,
    session: MutableState<SessionData?>,
    screen: MutableState<AppScreen>
) {
    // A failed remote logout is ignored; key, session, items and screen are reset either way.
    runCatching { logoutInBackground(api) }
    masterKey.value = null
    session.value = null
    cloudItems.clear()
    screen.value = AppScreen.LOGIN
}
