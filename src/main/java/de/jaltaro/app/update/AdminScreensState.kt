/*
 * Holds small accessors for states owned by the approve/reject dialog, and refresh, which reloads
 * the admin overview. refresh uses the pinned cookie, or the current session when none is pinned.
 * It asks on the IO dispatcher and then compares the session again, so an answer from before a
 * sign-in change is discarded.
 */
package de.jaltaro.app.update

import android.content.Context
import androidx.compose.runtime.MutableState
import de.jaltaro.app.AdminAccess
import de.jaltaro.app.FileTrashActions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** State steps of the server overview that the decision button and its dialog share. */
object AdminScreensState {
    fun isApproveChosen(approveChosen: MutableState<Boolean>): Boolean = approveChosen.value

    fun setChosen(chosen: MutableState<JSONObject?>, value: JSONObject?) { chosen.value = value }

    fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

    fun cookieValue(cookie: MutableState<String>): String = cookie.value

    fun setIssue(issue: MutableState<String?>, value: String) { issue.value = value }

    /** Reloads the overview for the pinned session, as Admin's own refresh does. */
    suspend fun refresh(
        context: Context,
        loading: MutableState<Boolean>,
        cookie: MutableState<String>,
        data: MutableState<JSONObject?>,
        issue: MutableState<String?>,
    ) {
        loading.value = true
        try {
            // An empty pinned cookie falls back to the session in use now.
            val current = cookie.value.ifEmpty { FileTrashActions.captureSession(context) }
            val json = withContext(Dispatchers.IO) { AdminAccess.request(context, current, "/api/v1/admin/overview", false) }
            // error() throws IllegalStateException, which the catch below turns into the issue
            // text with data set to null.
            if (current != FileTrashActions.captureSession(context)) error("Anmeldung geändert. Bitte Administration neu öffnen.")
            cookie.value = current
            data.value = JSONObject(json)
            issue.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            data.value = null
            issue.value = e.message ?: "Serverstatus nicht verfügbar."
        } finally {
            // loading drops on success, on failure and on cancellation.
            loading.value = false
        }
    }
}
