/*
 * Builds the navigation drawer's content as a Compose modal sheet: the signed-in user's name, two
 * file-list entries and two plain screen entries. The instance holds shared state objects handed
 * in by the caller. A click on a file entry clears breadcrumbs, starts jaltaRoAppLoadFiles with
 * that shared state and sets the screen. Every entry then closes the drawer from a coroutine on
 * the given scope. Highlighting is recomputed from screenState and fileTitleState on each
 * recomposition, so it follows whatever those states currently hold.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drawer content: session header and the navigation entries, each closing the drawer after switching screens. */
class JaltaRoAppDrawerSheet(private val activeSession: SessionData, private val scope: CoroutineScope, private val api: JaltaRoApi, private val drawer: DrawerState, private val screenState: MutableState<AppScreen>, private val fileTitleState: MutableState<String>, private val breadcrumbs: SnapshotStateList<Pair<String, String>>, private val masterKeyState: MutableState<SecretKeySpec?>, private val busyState: MutableState<Boolean>, private val errorState: MutableState<String?>, private val cloudItems: SnapshotStateList<CloudItem>, private val currentParentIdState: MutableState<String?>, private val sessionState: MutableState<SessionData?>) {
    /**
     * As an operator, invoke lets the caller emit the sheet by writing sheet() inside composition,
     * like a plain composable function.
     */
    @Composable
    operator fun invoke() {
        ModalDrawerSheet {
            // The name comes from activeSession, fixed at construction, so a later change to
            // sessionState does not show here unless a new instance is built.
            Text(activeSession.user.displayName, Modifier.padding(20.dp))
            // Both file entries show AppScreen.FILES, so the title must match too. The title
            // passed to jaltaRoAppLoadFiles must equal this label exactly, or neither entry is
            // highlighted. Breadcrumbs are cleared because loading restarts at the root (null
            // parent).
            NavigationDrawerItem(label = {
                Text("Meine Dateien")
            }, selected = screenState.value == AppScreen.FILES && fileTitleState.value == "Meine Dateien", onClick = {
                breadcrumbs.clear(); jaltaRoAppLoadFiles(scope, masterKeyState, busyState, errorState, api, cloudItems, currentParentIdState, fileTitleState, sessionState, screenState, null, title = "Meine Dateien")
                screenState.value = AppScreen.FILES
                scope.launch {
                    // DrawerState.close is a suspend function, so it runs in the coroutine scope;
                    // the screen has already switched before the close animation finishes.
                    drawer.close()
                }
            }, modifier = Modifier.padding(horizontal = 12.dp))
            // Differs from the entry above only by the extra "favorites" argument placed before
            // the title; it also loads from the root with a null parent.
            NavigationDrawerItem(label = {
                Text("Favoriten")
            }, selected = screenState.value == AppScreen.FILES && fileTitleState.value == "Favoriten", onClick = {
                breadcrumbs.clear(); jaltaRoAppLoadFiles(scope, masterKeyState, busyState, errorState, api, cloudItems, currentParentIdState, fileTitleState, sessionState, screenState, null, "favorites", "Favoriten")
                screenState.value = AppScreen.FILES
                scope.launch {
                    drawer.close()
                }
            }, modifier = Modifier.padding(horizontal = 12.dp))
            // Update and Konto only set screenState; they leave the file list, breadcrumbs,
            // current parent and title as they were, so the file view keeps its last state when
            // reopened.
            NavigationDrawerItem(label = {
                Text("Update")
            }, selected = screenState.value == AppScreen.UPDATE, onClick = {
                screenState.value = AppScreen.UPDATE
                scope.launch {
                    drawer.close()
                }
            }, modifier = Modifier.padding(horizontal = 12.dp))
            NavigationDrawerItem(label = {
                Text("Konto")
            }, selected = screenState.value == AppScreen.ACCOUNT, onClick = {
                screenState.value = AppScreen.ACCOUNT
                scope.launch {
                    drawer.close()
                }
            }, modifier = Modifier.padding(horizontal = 12.dp))
        }
        
    }
}
