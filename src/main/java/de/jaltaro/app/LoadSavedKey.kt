/*
 * Fetches the stored key saved under the active user's id.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

internal suspend fun loadSavedKey(store: ModernAutoVaultStore, active: SessionData): SecretKeySpec? =
  store.load(active.user.id)
