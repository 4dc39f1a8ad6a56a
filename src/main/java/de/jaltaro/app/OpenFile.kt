/*
 * Opens a local file in another app through a content URI that grants read access only, and shows
 * a toast when no app handles the type.
 */
package de.jaltaro.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File

/** Hands a decrypted file to another app through the FileProvider, read-only. */
fun openFile(activity: ComponentActivity, file: File, mime: String) {
    // The authority must match a FileProvider declared for the app, and the file must lie within
    // one of its configured paths, or getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // When no app matches, a toast names the file instead of letting the exception reach the
    // caller.
    try {
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, "Keine App zum Öffnen von „${file.name}“ gefunden.", Toast.LENGTH_LONG).show()
    }
}
