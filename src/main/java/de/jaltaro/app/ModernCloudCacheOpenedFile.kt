/*
 * Passes the decrypted bytes and the item's name to modernCacheFile and returns the resulting
 * File.
 */
package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernCacheFile
import java.io.File

internal suspend fun cacheOpenedFile(
    activity: MainActivity,
    item: CloudItem,
    decryptedBytes: ByteArray,
): File {
    return modernCacheFile(
        activity,
        item.name,
        decryptedBytes,
    )
}
