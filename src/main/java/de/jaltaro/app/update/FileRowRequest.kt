package de.jaltaro.app.update

import android.content.Context
import de.jaltaro.app.FileTrashActions

private class FileRowRequest(
    private val context: Context,
    private val cookie: String,
    private val id: String,
    private val restore: Boolean,
) {
    /**
     * Passes the cookie and restore flag through unchanged.
     */
    suspend fun run() {
        FileTrashActions.apply(context, cookie, id, restore)
    }
}
