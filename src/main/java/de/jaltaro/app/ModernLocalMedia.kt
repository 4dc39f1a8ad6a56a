package de.jaltaro.app

import android.net.Uri

/**
 * A file found in a chosen document tree.
 */
data class ModernLocalMedia(val uri: Uri, val documentId: String, val name: String, val mime: String, val size: Long)
