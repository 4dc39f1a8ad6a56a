/*
 * Runs one download-to-open flow: the item is fetched and decrypted, written to a cache file, then
 * opened with its MIME type.
 */
package de.jaltaro.app

import android.content.Context

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun transferAndOpen(
    context: Context,
    item: CloudItem,
    api: JaltaRoApi,
    transferStatus: MutableState<String>,
    errorState: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val bytes = withContext(Dispatchers.IO) {
            downloadBytes(api, item, transferStatus)
        }

        val file = withContext(Dispatchers.IO) {
            writeDownloadFile(context, item, bytes)
        }

        // The context must be a ComponentActivity; otherwise the cast throws and the message lands
        // in errorState.
        openFile(context as ComponentActivity, file, item.mime)
    } catch (err: Throwable) {
        errorState.value = JaltaRoModernUi.modernFriendly(err)
    }

    // Reached after success or any caught failure, so progress text and busy flag reset either
    // way.
    transferStatus.value = ""
    busy.value = false
}
