package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The older screens' folder loader: lists one folder or view with loadFilesItems and shows it
 * under its title. The callers switch the screen themselves; a 401 ends the session and shows
 * the login screen.
 */
fun jaltaRoAppLoadFiles(
    scope: CoroutineScope,
    masterKeyState: MutableState<SecretKeySpec?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<*>,
    api: JaltaRoApi,
    cloudItems: SnapshotStateList<CloudItem>,
    currentParentIdState: MutableState<*>,
    fileTitleState: MutableState<*>,
    sessionState: MutableState<*>,
    screenState: MutableState<*>,
    explicitParentId: String?,
    view: String = "active",
    title: String,
) {
    val key = masterKeyState.value ?: return
    busyState.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadFilesItems(api, explicitParentId, key, view) } }
            .onSuccess {
                cloudItems.clear()
                cloudItems.addAll(it)
                currentParentIdState.retyped<String?>().value = explicitParentId
                fileTitleState.retyped<String>().value = title
            }
            .onFailure { failure ->
                errorState.retyped<String>().value = JaltaRoModernUi.modernFriendly(failure)
                if (failure is ApiException && failure.status == 401) {
                    api.clearSession()
                    masterKeyState.value = null
                    sessionState.retyped<Any?>().value = null
                    (screenState.value as? Enum<*>)?.let { screen ->
                        screenState.retyped<Any?>().value = screen.declaringJavaClass.enumConstants.first { it.name == "LOGIN" }
                    }
                }
            }
        busyState.value = false
    }
}
