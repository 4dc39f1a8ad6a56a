package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

private fun unlockVaultKey(candidate: String, active: SessionData): SecretKeySpec {
    return VaultCrypto.unlockVault(candidate.toCharArray(), active.vaultEnvelope)
}
