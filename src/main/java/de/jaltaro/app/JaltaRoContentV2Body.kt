/*
 * Renders the signed-in app body, switching on the current value of screen between the files,
 * received-shares, admin, update and account views. A translucent overlay with a spinner covers
 * the view whenever busy is true. The class keeps no state of its own: it holds lists and mutable
 * states owned by the caller and passes them into composables and freshly built action objects, so
 * every view reads and writes the same shared values. Most handlers set busy to true first, then
 * launch work in scope and hand busy to the launched helper.
 */
package de.jaltaro.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.jaltaro.app.update.Admin
import de.jaltaro.app.update.Files
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field is a reference shared with the caller, so a write made here, such as to notice or
 * screen, is seen by any other composable that reads the same state.
 */
internal class JaltaRoContentV2Body(
    private val cloudItems: SnapshotStateList<CloudItem>,
    private val breadcrumbs: SnapshotStateList<Pair<String, String?>>,
    private val canAdmin: Boolean,
    private val personalUpload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val scope: CoroutineScope,
    private val api: JaltaRoApi,
    private val activity: MainActivity,
    private val receivedShares: SnapshotStateList<InternalShareRecord>,
    private val key: SecretKeySpec,
    private val sharedUpload: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val active: SessionData,
    private val adminUsers: SnapshotStateList<AdminUser>,
    private val biometricStore: BiometricVaultStore,
    private val screen: MutableState<ModernScreen>,
    private val fileTitle: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val notice: MutableState<String>,
    private val masterKey: MutableState<SecretKeySpec?>,
    private val currentParent: MutableState<String?>,
    private val viewer: MutableState<ViewerState?>,
    private val shareUsers: MutableState<List<ShareDirectoryUser>>,
    private val shareFolder: MutableState<CloudItem?>,
    private val openedShare: MutableState<OpenedInternalShare?>,
    private val sharingIdentity: MutableState<SharingIdentity?>,
    private val invitationCode: MutableState<String>,
    private val offerFingerprint: MutableState<Boolean>,
    private val session: MutableState<SessionData?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The unchecked cast reinterprets the same breadcrumb list with a nullable first element.
        // This is the type the back and open actions take; no copy is made.
        @Suppress("UNCHECKED_CAST") val crumbs = breadcrumbs as SnapshotStateList<Pair<String?, String?>>
        // remember keeps this path across recompositions of invoke. It starts empty and is reset
        // only if invoke leaves composition; it is passed only to the shared-entries list.
        val sharedPath = remember { mutableStateOf("") }
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // Reading screen.value here makes the Box recompose when the screen changes. Screens
            // not listed fall into the empty else branch and show nothing but the possible
            // overlay.
            when (screen.value) {
                ModernScreen.FILES -> Files(
                    active, fileTitle.value, breadcrumbs, cloudItems, "", busy.value, error.value, notice.value, "", {},
                    { _, _ -> GoFolderBackAction(crumbs, scope, fileTitle.retyped(), masterKey, busy, error.retyped(), api, cloudItems, currentParent)() },
                    { personalUpload.launch(arrayOf("*/*")) },
                    { (it as? CloudItem)?.let(OpenPersonalAction(crumbs, cloudItems, scope, fileTitle.retyped(), masterKey, busy, error.retyped(), api, currentParent, viewer.retyped(), notice.retyped(), activity)) },
                    onShare = { item ->
                        busy.value = true
                        scope.launch { loadShareUsers(api, item as CloudItem, shareUsers, shareFolder, error.retyped(), busy) }
                    },
                    onVersions = {},
                )
                ModernScreen.SHARED -> LazyColumn {
                    // Selecting a record sets busy and loads that share using key and
                    // sharingIdentity. Close only clears openedShare, and no network call is made.
                    modernSharedEntries(
                    records = receivedShares,
                    opened = openedShare.value,
                    sharedPath = sharedPath,
                    busy = busy.value,
                    onSelect = { record ->
                        busy.value = true
                        scope.launch { loadInternalShare(key, record, sharingIdentity, openedShare, error.retyped(), busy) }
                    },
                    onClose = { openedShare.value = null },
                    onOpenItem = OpenSharedItemRef(scope, openedShare, api, viewer, busy, notice.retyped(), activity, error.retyped()),
                    )
                }
                // The handler parameters arrive untyped and are cast here, so a caller passing
                // other types would fail with a ClassCastException. Only saving a user sets busy.
                ModernScreen.ADMIN -> Admin(adminUsers, true, invitationCode.value, "Benutzerverwaltung", { user, role, active ->
                    busy.value = true
                    scope.launch { saveAdminUser(api, user as AdminUser, role as String, active as Boolean, adminUsers, error.retyped(), busy) }
                }, { user -> scope.launch { revokeAdminSessionsWithStatus(api, user as AdminUser, notice, error) } }, { scope.launch { CreateInvitationAction(api, invitationCode.retyped(), error.retyped())() } })
                ModernScreen.UPDATE -> UpdateScreen(api)
                // Turning the switch off clears the stored biometric data for this user id and
                // posts a notice. Turning it on only sets offerFingerprint, which leaves enrolment
                // to whatever observes that flag.
                ModernScreen.ACCOUNT -> Column { BiometricItemContent(biometricStore.isSupported(), biometricStore.isEnabled(active.user.id), { enabled ->
                    if (!enabled) {
                        biometricStore.clear(active.user.id)
                        notice.value = "Fingerabdruck-Entsperrung wurde ausgeschaltet."
                    } else {
                        offerFingerprint.value = true
                    }
                }, active)(this); OutlinedButton({ scope.launch { lockVault(api, masterKey, session, screen) } }) { Text("Tresor sperren") } }
                else -> {}
            }

            // Dims the content and shows a spinner while an operation runs.
            if (busy.value) {
                // The overlay is declared after the when block, so it is drawn above the current
                // screen inside the same Box.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
