/*
 * Reads each picked content URI fully into memory and uploads it into the current personal folder,
 * one after another, encrypted with the master key.
 */
package de.jaltaro.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import javax.crypto.spec.SecretKeySpec

/**
 * A missing display name falls back to a 1-based index, so a third nameless URI becomes Datei-3. A
 * null stream throws from error() and stops the later files, and the loop does not undo earlier
 * uploads.
 */
fun uploadPersonalFiles(
    uris: List<Uri>,
    context: Context,
    api: JaltaRoApi,
    masterKey: SecretKeySpec,
    currentParent: MutableState<String>,
    notice: MutableState<String>
) { uris.forEachIndexed { index, uri -> val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "Datei-${index + 1}"; val type = context.contentResolver.getType(uri) ?: "application/octet-stream"; val bytes = context.contentResolver.openInputStream(uri)?.use { stream -> stream.readBytes() } ?: error("Die Datei konnte nicht gelesen werden."); api.uploadFile(currentParent.value, name, type, bytes, masterKey) { done, total -> notice.value = "Upload ${index + 1}/${uris.size}: $done von $total" } } }
