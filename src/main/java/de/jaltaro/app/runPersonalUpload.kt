/*
 * Runs the personal upload on the IO dispatcher. On success it posts a completion notice and
 * reloads the current folder listing. On failure it turns the exception into a friendly error
 * message.
 */
package de.jaltaro.app

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * busy is reset after either outcome, because that assignment follows the whole runCatching chain.
 * On success, the reload starts from currentParent.value and title.value as they are at that
 * moment.
 */
suspend fun runPersonalUpload(
    scope: CoroutineScope,
    uris: List<Uri>,
    context: Context,
    api: JaltaRoApi,
    masterKey: SecretKeySpec,
    currentParent: MutableState<String>,
    notice: MutableState<String>,
    title: MutableState<String>,
    savedKey: MutableState<SecretKeySpec?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    items: SnapshotStateList<CloudItem>,
    crumbs: SnapshotStateList<Pair<String, String>>
) { runCatching { withContext(Dispatchers.IO) { uploadPersonalFiles(uris, context, api, masterKey, currentParent, notice) } }.onSuccess { notice.value = "Upload abgeschlossen."; jaltaRoAppLoadFiles(scope, savedKey, busy, error, api, items, currentParent, title, mutableStateOf(null), mutableStateOf(null), currentParent.value, title = title.value) }.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }; busy.value = false }
