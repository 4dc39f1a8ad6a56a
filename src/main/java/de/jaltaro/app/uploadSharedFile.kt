/*
 * Uploads one picked content URI into an opened internal share and reports done/total progress
 * into notice.
 */
package de.jaltaro.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

fun uploadSharedFile(context: Context, uri: Uri, api: JaltaRoApi, share: OpenedInternalShare, notice: MutableState<String>) {
    // Uses the first row's display name, or Datei when the provider returns no cursor or no rows.
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "Datei"
    val type = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // The whole file is held in memory, and a null stream makes error() throw
    // IllegalStateException.
    val bytes = context.contentResolver.openInputStream(uri)?.use { stream -> stream.readBytes() } ?: error("Die Datei konnte nicht gelesen werden.")
    api.uploadToInternalShare(share, name, type, bytes) { done, total -> notice.value = "Upload: $done von $total" }
}
