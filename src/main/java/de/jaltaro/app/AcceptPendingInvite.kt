/*
 * Runs in the caller's coroutine without switching dispatcher itself and catches nothing, so any
 * failure from the identity, decoding, sealing or request step reaches the caller as an exception.
 */
package de.jaltaro.app

import android.util.Base64
import androidx.compose.runtime.MutableState
import de.jaltaro.app.JaltaRoModernUi.ensureSharingIdentity
import de.jaltaro.app.JaltaRoModernUi.modernApiJson
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

// Seals the invitation's share key for this device's sharing identity and accepts the invitation.
internal suspend fun acceptPendingInvite(
    key: SecretKeySpec,
    invitation: ModernIncomingInvite,
    api: JaltaRoApi,
    sharingIdentity: MutableState<SharingIdentity?>,
): JSONObject {
    val identity = ensureSharingIdentity(api, sharingIdentity, key)
    // The share key must be URL-safe Base64 without padding or line breaks; other input is
    // rejected with an exception.
    val shareKey = Base64.decode(invitation.shareKey, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    // The `!!` throws if the ensured identity has no public key.
    val sealedSecret = VaultCrypto.sealInternalShareSecret(identity.publicKey!!, shareKey)
    // Only the sealed form of the key is sent, and the server's JSON reply is returned.
    return modernApiJson(api, "/api/v1/share-invitations/${invitation.shareId}/accept", "POST",
        JSONObject().put("accessToken", invitation.accessToken).put("sealedSecret", sealedSecret))
}
