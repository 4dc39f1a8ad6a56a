/*
 * Passes a request for the share directory's users straight to the API.
 */
package de.jaltaro.app

private class ShareDirectoryAction(
    private val api: JaltaRoApi,
) {
    suspend operator fun invoke(): List<ShareDirectoryUser> {
        return api.shareDirectory()
    }
}
