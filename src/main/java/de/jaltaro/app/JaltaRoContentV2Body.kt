package de.jaltaro.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.Pair
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the shared UI state and callbacks and renders the body for the current screen.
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
    private val screen: MutableState<ScreenV2>,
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
        // The scaffold padding is applied first, then 16 dp horizontally inside it, so content
        // sits inset from both edges.
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // Screens without a branch here render nothing apart from the busy overlay.
            when (screen.value) {
                // Back is offered only while breadcrumbs is non-empty, so the root folder shows no
                // back action.
                ScreenV2.FILES -> V2Files(
                    title = fileTitle.value,
                    items = cloudItems,
                    canGoBack = breadcrumbs.isNotEmpty(),
                    isOwner = canAdmin,
                    busy = busy.value,
                    error = error.value,
                    notice = notice.value,
                    onPick = { personalUpload.launch(arrayOf("*/*")) },
                    onBack = loadFiles(breadcrumbs, scope, fileTitle, masterKey, busy, error, api, cloudItems, currentParent),
                    onOpen = openItem(breadcrumbs, cloudItems, scope, fileTitle, masterKey, busy, error, api, currentParent, viewer, notice, activity),
                    onShare = { item ->
                        busy.value = true
                        scope.launch { openFolder(api, item, shareUsers, shareFolder, error, busy) }
                    },
                )
                ScreenV2.SHARED -> V2Shared(
                    records = receivedShares,
                    selected = openedShare.value,
                    busy = busy.value,
                    error = error.value,
                    notice = notice.value,
                    onSelect = { record ->
                        busy.value = true
                        scope.launch { openSharedRecord(key, record, sharingIdentity, openedShare, error, busy) }
                    },
                    onOpenItem = showSharedRecord(scope, openedShare, api, viewer, busy, notice, activity, error),
                    onPick = { sharedUpload.launch(arrayOf("*/*")) },
                )
                // The lambda's third parameter `active` shadows the class property `active`.
                // Inside this lambda it is the flag handed back by V2Admin and passed to
                // updateAdminUser, not the session data.
                ScreenV2.ADMIN -> V2Admin(active.user.role, adminUsers, busy.value, error.value, invitationCode.value, { user, role, active ->
                    busy.value = true
                    scope.launch { updateAdminUser(api, user, role, active, adminUsers, error, busy) }
                }, { user -> scope.launch { deleteAdminUser(api, user, notice, error) } }, { scope.launch { createInvitation(api, invitationCode, error) } })
                ScreenV2.UPDATE -> UpdateScreen(api)
                // Switching off clears the stored biometric data for this user at once. Switching
                // on stores nothing here; it only raises offerFingerprint.
                ScreenV2.ACCOUNT -> V2Account(active, biometricStore.isEnabled(active.user.id), { enabled ->
                    if (!enabled) {
                        biometricStore.clear(active.user.id)
                        notice.value = "Fingerabdruck-Entsperrung wurde ausgeschaltet."
                    } else {
                        offerFingerprint.value = true
                    }
                }, { scope.launch { lockVault(api, masterKey, session, screen) } })
                else -> {}
            }

            // Dims the content and shows a spinner while an operation runs.
            if (busy.value) {
                // Declared after the screen content, so the Box draws it on top, filling the whole
                // padded area with a translucent white layer.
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
