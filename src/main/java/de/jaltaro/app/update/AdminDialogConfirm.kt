package de.jaltaro.app.update

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.jaltaro.app.FileTrashActions
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The confirm slot of the approve/reject dialog: the decision button for the selected account,
 * then the progress, and onDone once the overview was reloaded. A failure stays in the dialog.
 */
@Composable
fun AdminDialogConfirm(scope: CoroutineScope, context: Context, selected: JSONObject, approve: Boolean, onDone: () -> Unit) {
    val approveChosen = remember { mutableStateOf(approve) }
    val chosen = remember { mutableStateOf<JSONObject?>(selected) }
    val loading = remember { mutableStateOf(false) }
    val cookie = remember { mutableStateOf(runCatching { FileTrashActions.captureSession(context) }.getOrDefault("")) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val issue = remember { mutableStateOf<String?>("") }
    approveChosen.value = approve
    when {
        chosen.value != null -> AdminDecisionButton(scope, context, selected, approveChosen, chosen, loading, cookie, data, issue)
        !issue.value.isNullOrEmpty() -> Text(issue.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        data.value != null -> LaunchedEffect(Unit) { onDone() }
        else -> Text("Wird gesendet …")
    }
}
