/*
 * Signs the user out by asking the server to log out on the IO dispatcher. It then wipes the
 * stored vault data, the in-memory master key and session, and the cached cloud items and shares.
 * Only after that does it show the login screen.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun clearSessionAndReturnToLogin(
    autoVaultStore: ModernAutoVaultStore,
    cloudItems: SnapshotStateList<CloudItem>,
    shares: SnapshotStateList<InternalShareRecord>,
    api: JaltaRoApi,
    masterKey: MutableState<SecretKeySpec?>,
    session: MutableState<SessionData?>,
    screen: MutableState<ModernScreen>
) {
    // A failed server logout is ignored; local state is cleared either way.
    runCatching { withContext(Dispatchers.IO) { api.logout() } }
    autoVaultStore.clear()
    masterKey.value = null
    session.value = null
    cloudItems.clear(); shares.clear()
    // The screen changes last, so the login screen appears only once every piece of state above
    // has been cleared.
    screen.value = ModernScreen.LOGIN
}
