package de.jaltaro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sucht nach einer neueren Version und meldet das Ergebnis in [status].
 * Fehler werden als verständliche Meldung angezeigt.
 */
suspend fun checkForUpdate(
    updateInfo: MutableState<UpdateInfo?>,
    status: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    runCatching {
        // The fetch runs on IO; any exception becomes a modernFriendly status.
        withContext(Dispatchers.IO) { loadUpdateInfo() }
    }.onSuccess { info ->
        if (info.versionCode > BuildConfig.VERSION_CODE) {
            // Set only for a newer build; otherwise the previous value stays.
            updateInfo.value = info
            status.value = "Neue Version ${info.versionName} ist verfügbar."
        } else {
            status.value = "Dateihafen ist aktuell."
        }
    }.onFailure { error ->
        status.value = JaltaRoModernUi.modernFriendly(error)
    }
    // Reset after both success and failure, so the busy label clears.
    checking.value = false
}
