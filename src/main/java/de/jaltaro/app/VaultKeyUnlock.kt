/*
 * Decrypts the session's vault envelope with the password, yielding the master key.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

private suspend fun unlockVaultKey(unlockPassword: String, session: SessionData): SecretKeySpec =
    VaultCrypto.unlockVault(unlockPassword.toCharArray(), session.vaultEnvelope)
