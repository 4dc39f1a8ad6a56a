package de.jaltaro.app

/**
 * An invitation link opened on this device; shareKey is the URL-safe Base64 key from the link's
 * fragment, which never reaches the server.
 */
data class ModernIncomingInvite(val shareId: String, val accessToken: String, val shareKey: String)
