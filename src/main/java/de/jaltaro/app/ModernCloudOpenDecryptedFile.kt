/*
 * Passes the decrypted bytes with the item's name and MIME type to modernOpenFile.
 */
package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernOpenFile

internal suspend fun openDecryptedFile(
    activity: MainActivity,
    item: CloudItem,
    decryptedBytes: ByteArray,
) {
    modernOpenFile(
        activity,
        item.name,
        item.mime,
        decryptedBytes,
    )
}
