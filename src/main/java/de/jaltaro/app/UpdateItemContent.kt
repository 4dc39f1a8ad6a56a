/*
 * Renders a card that lets the user check for an app update and reports the outcome through state
 * holders owned by the caller. A button press runs AppUpdateManager.fetchUpdateInfo on the IO
 * dispatcher, and the card reads checking, error and status back on recomposition. Update info is
 * stored only for a newer versionCode.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.jaltaro.app.JaltaRoModernUi.ModernMessages
import de.jaltaro.app.JaltaRoModernUi.modernFriendly
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own. Every flag and message lives in the passed MutableState objects, so
 * other code sharing them sees the same values; downloading is only read here.
 */
internal class UpdateItemContent(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val downloading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val status: MutableState<String>,
    private val update: MutableState<UpdateInfo?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Sicher aktualisieren", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Die App lädt Updates direkt von deinem Dateihafen-Server. Prüfsumme, Paket und Signatur werden vor der Installation kontrolliert.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 21.sp
        )
        // Error and status are cleared before launching so stale text disappears. Because
        // runCatching catches the failure, checking is reset on both paths. Example:
        // info.versionCode 12 against BuildConfig.VERSION_CODE 11 sets update; 11 against 11 only
        // reports the app as current and leaves update untouched.
        Button(
            onClick = { checking.value = true; error.value = ""; status.value = "Update wird gesucht …"; scope.launch { runCatching { withContext(Dispatchers.IO) { AppUpdateManager.fetchUpdateInfo() } }.onSuccess { info -> if (info.versionCode > BuildConfig.VERSION_CODE) { update.value = info; status.value = "Version ${info.versionName} ist verfügbar." } else status.value = "Dateihafen ist aktuell." }.onFailure { error.value = it.modernFriendly(); status.value = "" }; checking.value = false } },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !checking.value && !downloading.value,
            shape = RoundedCornerShape(16.dp)
        ) { Text(if (checking.value) "Prüfe Update …" else "Nach Update suchen", fontWeight = FontWeight.Bold) }
        // The exact up-to-date string acts as a marker, so it must match the text set in onClick.
        // Only that status goes to ModernMessages.
        ModernMessages(error.value, status.value.takeIf { it == "Dateihafen ist aktuell." }.orEmpty())
        // Any other non-blank status, such as progress or an available version, shows here as
        // small plain text.
        if (status.value.isNotBlank() && status.value != "Dateihafen ist aktuell.") Text(status.value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
    }
    }
}
