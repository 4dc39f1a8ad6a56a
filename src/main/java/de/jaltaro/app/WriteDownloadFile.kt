/*
 * Saves decrypted bytes to the cache's downloads folder and returns that file.
 */
package de.jaltaro.app

import android.content.Context

import java.io.File

fun writeDownloadFile(context: Context, item: CloudItem, bytes: ByteArray): File {
    val dir = File(context.cacheDir, "downloads")
    dir.mkdirs()
    val output = File(dir, UploadNames.name(item.name, null, null))
    // Replaces any earlier download with the same name.
    output.writeBytes(bytes)
    return output
}
