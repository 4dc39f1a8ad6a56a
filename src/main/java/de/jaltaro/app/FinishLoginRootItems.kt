/*
 * Fetches the root items after login by passing listItems a null parent.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

suspend fun finishLoginRootItems(api: JaltaRoApi, key: SecretKeySpec): List<CloudItem> =
    api.listItems(null, key)
