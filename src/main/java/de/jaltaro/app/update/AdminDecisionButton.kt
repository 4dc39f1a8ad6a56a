/*
 * Renders a text button that sends the admin's approve or reject decision for one account, then
 * reloads the admin data through AdminScreensState. Both the button label and the request path
 * pick the action from approveChosen.
 */
package de.jaltaro.app.update

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.jaltaro.app.AdminAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun AdminDecisionButton(
    scope: CoroutineScope,
    context: Context,
    account: JSONObject,
    approveChosen: MutableState<Boolean>,
    chosen: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    cookie: MutableState<String>,
    data: MutableState<JSONObject?>,
    issue: MutableState<String?>,
) {
    TextButton(onClick = {
        val action = if (AdminScreensState.isApproveChosen(approveChosen)) "approve" else "reject"
        AdminScreensState.setChosen(chosen, null)
        scope.launch {
            // The chosen selection is cleared before this coroutine launches, so it is gone even
            // if the request fails.
            AdminScreensState.setLoading(loading, true)
            try {
                // The request runs on the IO dispatcher so the network call does not block the
                // main thread.
                withContext(Dispatchers.IO) {
                    AdminAccess.request(
                        context,
                        AdminScreensState.cookieValue(cookie),
                        "/api/v1/admin/users/${account.getString("id")}/$action",
                        true,
                    )
                }
                AdminScreensState.refresh(context, loading, cookie, data, issue)
            } catch (e: Exception) {
                AdminScreensState.setIssue(issue, e.message ?: "Entscheidung fehlgeschlagen.")
                // Loading is cleared here only on failure; on success that is left to refresh.
                AdminScreensState.setLoading(loading, false)
            }
        }
    }) { Text(if (AdminScreensState.isApproveChosen(approveChosen)) "Freischalten" else "Ablehnen") }
}
