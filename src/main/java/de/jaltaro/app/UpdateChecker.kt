package de.jaltaro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the update feed; a versionCode above the installed build counts as an update. */
object UpdateChecker {
    suspend fun check(onUpdateFound: (UpdateInfo) -> Unit, onNoUpdate: () -> Unit, onError: (String) -> Unit) {
        runCatching { withContext(Dispatchers.IO) { AppUpdateManager.fetchUpdateInfo() } }
            .onSuccess { if (it.versionCode > BuildConfig.VERSION_CODE) onUpdateFound(it) else onNoUpdate() }
            .onFailure { onError(JaltaRoModernUi.modernFriendly(it)) }
    }

    fun versionDisplayName(versionName: String): String = versionName
}
