/*
 * Builds the modal navigation drawer: a header with the active user's name and email, then entries
 * that switch the caller's screen state among files, shared items, administration (only when
 * canAdmin is true), update and account. Each entry writes screen.value first, so its highlight
 * changes at once, then starts its work in the caller's coroutine scope. The files entry calls the
 * file loader with null as the parent and closes the drawer right away. The shared and admin
 * entries raise busy, load their lists and only then close the drawer, while the update and
 * account entries just close it.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders and lists belong to the caller and are passed in rather than remembered here;
 * the click handlers write to them, and the caller's screens recompose from those same objects.
 */
@Composable
private fun JaltaRoDrawerSheet(
    scope: CoroutineScope, api: JaltaRoApi, drawer: DrawerState, canAdmin: Boolean,
    active: SessionData, screen: MutableState<ModernScreen>, openedShare: MutableState<OpenedInternalShare?>,
    fileTitle: MutableState<String>, masterKey: MutableState<SecretKeySpec?>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    cloudItems: SnapshotStateList<CloudItem>, breadcrumbs: SnapshotStateList<Pair<String, String>>,
    currentParent: MutableState<String?>, receivedShares: SnapshotStateList<InternalShareRecord>,
    adminUsers: SnapshotStateList<AdminUser>
) {
    ModalDrawerSheet {
        Column(Modifier.padding(20.dp)) {
            Text(active.user.displayName, fontWeight = FontWeight.Bold)
            Text(
                active.user.email,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Each entry's selected flag compares screen.value with its own screen, so at most one
        // entry is highlighted at a time.
        NavigationDrawerItem({ Text("Meine Dateien") }, screen.value == ModernScreen.FILES, {
            screen.value = ModernScreen.FILES
            // Any opened share is cleared when returning to the user's own files.
            openedShare.value = null
            // The session is wrapped in a new state object made on this tap, not in one held by
            // the caller.
            jaltaRoAppLoadFiles(
                scope,
                masterKey,
                busy,
                error,
                api,
                cloudItems,
                currentParent,
                fileTitle,
                mutableStateOf(active),
                screen,
                null,
                title = "Meine Dateien",
            )
            // Unlike the shared and admin entries, this close is not chained after a suspending
            // load, so the drawer begins closing as soon as this handler ends.
            scope.launch { closeDrawerAfterNavigation(drawer) }
        })
        NavigationDrawerItem({ Text("Mit mir geteilt") }, screen.value == ModernScreen.SHARED, {
            screen.value = ModernScreen.SHARED
            openedShare.value = null
            // busy is raised before the coroutine starts, so it is already set when the tap
            // handler returns; openSharedSection hands it on to refreshInternalShares.
            busy.value = true
            scope.launch { openSharedSection(drawer, api, receivedShares, error, busy) }
        })
        // When canAdmin is false, the admin entry is left out of composition entirely rather than
        // shown disabled.
        if (canAdmin) {
            NavigationDrawerItem({ Text("Administration") }, screen.value == ModernScreen.ADMIN, {
                screen.value = ModernScreen.ADMIN
                // As with the shared entry, busy is already true when the handler returns, and
                // loadAdminUsers receives it.
                busy.value = true
                scope.launch { openAdminSection(drawer, api, adminUsers, error, busy) }
            })
        }
        // The update and account entries load nothing here and leave openedShare unchanged.
        NavigationDrawerItem({ Text("App-Update") }, screen.value == ModernScreen.UPDATE, {
            screen.value = ModernScreen.UPDATE
            scope.launch { closeDrawerForUpdate(drawer) }
        })
        NavigationDrawerItem({ Text("Konto und Server") }, screen.value == ModernScreen.ACCOUNT, {
            screen.value = ModernScreen.ACCOUNT
            scope.launch { closeDrawerForAccount(drawer) }
        })
    }
}

/**
 * Closes the drawer, suspending until it is fully closed.
 */
private suspend fun closeDrawerAfterNavigation(drawer: DrawerState) {
    drawer.close()
}

/**
 * Runs in a coroutine launched by the shared entry with busy already true; if
 * refreshInternalShares throws, the close below is skipped and the drawer stays open.
 */
private suspend fun openSharedSection(
    drawer: DrawerState,
    api: JaltaRoApi,
    shares: SnapshotStateList<InternalShareRecord>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // The drawer stays open until refreshInternalShares returns, and only then closes.
    refreshInternalShares(drawer, api, shares, error, busy)
    drawer.close()
}

/**
 * Loads the admin user list first and closes the drawer afterwards, so the drawer remains open
 * while the list loads.
 */
private suspend fun openAdminSection(
    drawer: DrawerState,
    api: JaltaRoApi,
    users: SnapshotStateList<AdminUser>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    JaltaRoModernUi.loadAdminUsers(api, users, error, busy)
    // Not reached if loadAdminUsers throws, in which case the drawer stays open.
    drawer.close()
}

/**
 * This and closeDrawerForAccount behave like closeDrawerAfterNavigation: a single suspending
 * close.
 */
private suspend fun closeDrawerForUpdate(drawer: DrawerState) {
    drawer.close()
}

private suspend fun closeDrawerForAccount(drawer: DrawerState) {
    drawer.close()
}
