package de.jaltaro.app

/**
 * A photo the viewer shows, either from the user's own files or from an opened share.
 */
sealed class ModernPhoto {
    data class Personal(val item: CloudItem) : ModernPhoto()
    data class Shared(val share: OpenedInternalShare, val item: SharedCloudItem) : ModernPhoto()
}
