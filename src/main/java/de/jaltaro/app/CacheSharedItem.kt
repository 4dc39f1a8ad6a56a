/*
 * Caches a shared item's bytes in a file named after the item.
 */
package de.jaltaro.app

import java.io.File

internal suspend fun cacheSharedItem(activity: MainActivity, item: SharedCloudItem, bytes: ByteArray): File {
    return JaltaRoModernUi.modernCacheFile(activity, item.name, bytes)
}
