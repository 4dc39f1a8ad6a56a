/*
 * Draws the app's main frame: a scaffold with a top bar and a padded box whose content switches on
 * the current screen. All state is owned by the caller and passed in as MutableState objects, so
 * loading, navigation, downloads and logout write back into it and recompose this view. On the
 * files screen, the breadcrumb list works as a stack of (id, name) pairs that drives folder
 * navigation and each reload.
 */
package de.jaltaro.app

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.jaltaro.app.update.Files
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun JaltaRoAppScaffold(
    scope: CoroutineScope,
    drawer: DrawerState,
    breadcrumbs: SnapshotStateList<Pair<String, String>>,
    cloudItems: SnapshotStateList<CloudItem>,
    api: JaltaRoApi,
    context: Context,
    activeSession: SessionData,
    screenState: MutableState<AppScreen>,
    fileTitleState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    transferStatusState: MutableState<String>,
    currentParentIdState: MutableState<String>,
    masterKeyState: MutableState<SecretKeySpec?>,
    sessionState: MutableState<SessionData?>
) {
    // Delegated locals read and write through the caller's state objects, so an assignment such as
    // error = "" updates shared state rather than a local copy.
    val activeScreen by screenState
    var fileTitle by fileTitleState
    var busy by busyState
    var error by errorState
    var transferStatus by transferStatusState
    val currentParentId by currentParentIdState
    Scaffold(
        topBar = { JaltaRoAppTopBar(scope, drawer)() },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            when (activeScreen) {
                AppScreen.FILES -> {
                    // The parent id and title are read through their delegates when the lambda
                    // runs, so a reload targets the folder currently shown.
                    val reloadFiles = remember(scope, api) {
                        {
                            jaltaRoAppLoadFiles(
                                scope = scope, masterKeyState = masterKeyState, busyState = busyState, errorState = errorState,
                                api = api, cloudItems = cloudItems, currentParentIdState = currentParentIdState,
                                fileTitleState = fileTitleState, sessionState = sessionState, screenState = screenState,
                                explicitParentId = currentParentId, title = fileTitle,
                            )
                        }
                    }
                    val goBack = remember(scope, api) {
                        {
                            // Pops the current folder, then loads the new top entry. For example,
                            // [(a, Docs), (b, Pics)] becomes [(a, Docs)] and folder a loads as
                            // Docs. If the stack empties, the parent id is null and the default
                            // title is used.
                            if (breadcrumbs.isNotEmpty()) breadcrumbs.removeAt(breadcrumbs.lastIndex)
                            val parentId = breadcrumbs.lastOrNull()?.first
                            fileTitle = breadcrumbs.lastOrNull()?.second ?: "Meine Dateien"
                            jaltaRoAppLoadFiles(
                                scope = scope, masterKeyState = masterKeyState, busyState = busyState, errorState = errorState,
                                api = api, cloudItems = cloudItems, currentParentIdState = currentParentIdState,
                                fileTitleState = fileTitleState, sessionState = sessionState, screenState = screenState,
                                explicitParentId = parentId, title = fileTitle,
                            )
                        }
                    }
                    val openItem: (CloudItem) -> Unit = remember(scope, api, context) {
                        { item ->
                            if (item.kind == "folder") {
                                // Pushing the breadcrumb before loading keeps goBack's pop in step
                                // with the folder being entered.
                                breadcrumbs.add(item.id to item.name)
                                fileTitle = item.name
                                jaltaRoAppLoadFiles(
                                    scope = scope, masterKeyState = masterKeyState, busyState = busyState, errorState = errorState,
                                    api = api, cloudItems = cloudItems, currentParentIdState = currentParentIdState,
                                    fileTitleState = fileTitleState, sessionState = sessionState, screenState = screenState,
                                    explicitParentId = item.id, title = item.name,
                                )
                            } else if (item.size > 262_144_000L) {
                                error = "Dateien über 250 MB folgen mit dem Streaming-Ausbau der App."
                            } else {
                                // Busy, status and cleared error are set synchronously so the UI
                                // shows progress before the coroutine starts the transfer.
                                busy = true
                                transferStatus = "Download wird vorbereitet …"
                                error = ""
                                scope.launch { transferAndOpen(context, item, api, transferStatusState, errorState, busyState) }
                            }
                        }
                    }
                    // The two-argument callback ignores its arguments and always goes back one
                    // level. The item callback passes only CloudItem values to openItem and drops
                    // anything else.
                    Files(activeSession, fileTitle, breadcrumbs, cloudItems, "", busy, error, "", transferStatus, {}, { _, _ -> goBack() }, reloadFiles, { (it as? CloudItem)?.let(openItem) }, {}, {})
                }
                AppScreen.ACCOUNT -> {
                    val onAccountAction = remember(scope, api) {
                        { scope.launch { logoutAndReset(cloudItems, api, masterKeyState, sessionState, screenState) }; Unit }
                    }
                    LazyColumn { item { LogoutItem(onAccountAction)(this) } }
                }
                AppScreen.UPDATE -> UpdateScreen(api)
                else -> Unit
            }
        }
    }
}
