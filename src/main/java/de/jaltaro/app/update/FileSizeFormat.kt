package de.jaltaro.app.update

import java.util.Locale

/** Size texts for file rows, in 1024 steps with a German decimal comma, e.g. "1,5 MB". */
object FileSizeFormat {
    fun size(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.GERMANY, "%.1f %s", value, units[unit])
    }
}
