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
fun adminDecisionButton(
    scope: CoroutineScope,
    context: Context,
    u: JSONObject,
    approveChosen: MutableState<Boolean>,
    chosen: MutableState<JSONObject?>,
    loading: MutableState<Boolean>,
    cookie: MutableState<String>,
    data: MutableState<JSONObject?>,
    issue: MutableState<String?>,
) {
    // The action is read from approveChosen at click time, before the coroutine starts, so the
    // request matches the label shown.
    TextButton(onClick = {
        val action = if (AdminScreens.isApproveChosen(approveChosen)) "approve" else "reject"
        AdminScreens.setChosen(chosen, null)
        scope.launch {
            AdminScreens.setLoading(loading, true)
            try {
                // The request runs on the IO dispatcher, off the main thread.
                withContext(Dispatchers.IO) {
                    AdminAccess.request(
                        context,
                        AdminScreens.cookieValue(cookie),
                        "/api/v1/admin/users/${u.getString("id")}/$action",
                        true,
                    )
                }
                // Reloads the data only after the decision request succeeded.
                AdminScreens.refresh(context, loading, cookie, data, issue)
            } catch (e: Exception) {
                AdminScreens.setIssue(issue, e.message ?: "Entscheidung fehlgeschlagen.")
                // Refresh is skipped on failure, so loading must be cleared here.
                AdminScreens.setLoading(loading, false)
            }
        }
    }) { Text(if (AdminScreens.isApproveChosen(approveChosen)) "Freischalten" else "Ablehnen") }
}
