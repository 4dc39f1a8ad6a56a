package de.jaltaro.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates an invitation on the IO dispatcher and stores either the code or a friendly error. */
internal class CreateInvitationAction(
    private val api: JaltaRoApi,
    private val invitationCode: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Any exception from createInvitation is caught here rather than thrown to the caller.
        val result = runCatching { withContext(Dispatchers.IO) { api.createInvitation() } }
        // Exactly one of the two states is set; the other keeps its previous value.
        result.onSuccess { invitationCode.value = it }
        result.onFailure { error.value = JaltaRoModernUi.modernFriendly(it) }
    }
}
