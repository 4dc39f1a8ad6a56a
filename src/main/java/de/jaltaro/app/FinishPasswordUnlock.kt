/*
 * Unlocks the vault by passing the password, as characters, and the session's vault envelope to
 * VaultCrypto.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

suspend fun finishPasswordUnlock(unlockPassword: String, active: SessionData): SecretKeySpec =
    VaultCrypto.unlockVault(unlockPassword.toCharArray(), active.vaultEnvelope)
