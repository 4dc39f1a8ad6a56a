/*
 * Steps the file browser back one folder by dropping the last breadcrumb and reloading the listing
 * for the breadcrumb now last.
 */
package de.jaltaro.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope

internal class GoFolderBackAction(
    private val breadcrumbs: SnapshotStateList<Pair<String?, String?>>,
    private val scope: CoroutineScope,
    private val fileTitle: MutableState<String?>,
    private val masterKey: MutableState<SecretKeySpec?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val api: JaltaRoApi,
    private val cloudItems: SnapshotStateList<CloudItem>,
    private val currentParent: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The guard keeps an empty trail from throwing, so going back at the root simply reloads
        // it.
        if (breadcrumbs.isNotEmpty()) breadcrumbs.removeAt(breadcrumbs.lastIndex)
        // Example: [(a, Docs), (b, Pics)] reloads a as Docs; an emptied trail loads null as Meine
        // Dateien.
        jaltaRoAppLoadFiles(
            scope, masterKey, busy, error, api, cloudItems, currentParent, fileTitle, mutableStateOf(null), mutableStateOf(null),
            breadcrumbs.lastOrNull()?.first, title = breadcrumbs.lastOrNull()?.second ?: "Meine Dateien",
        )
    }
}
