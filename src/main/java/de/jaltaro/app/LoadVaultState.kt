/*
 * Loads the root item list (null parent), the sharing identity and the internal shares, one after
 * another in that order, into a Triple.
 */
package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.ensureSharingIdentity
import javax.crypto.spec.SecretKeySpec

suspend fun loadVaultState(
    api: JaltaRoApi,
    key: SecretKeySpec,
) = Triple(
    api.listItems(null, key),
    ensureSharingIdentity(api, key),
    api.listInternalShares(),
)
