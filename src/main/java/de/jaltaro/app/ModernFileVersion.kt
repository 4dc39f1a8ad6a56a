package de.jaltaro.app

/**
 * An earlier content of a file that the server keeps.
 */
data class ModernFileVersion(val id: String, val createdAt: Long, val totalSize: Long)
