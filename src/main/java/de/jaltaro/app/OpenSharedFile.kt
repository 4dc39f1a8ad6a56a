/*
 * Hands a shared item's bytes, name and MIME type to the modern file opener.
 */
package de.jaltaro.app

internal suspend fun openSharedFile(activity: MainActivity, item: SharedCloudItem, bytes: ByteArray) {
    JaltaRoModernUi.modernOpenFile(activity, item.name, item.mime, bytes)
}
