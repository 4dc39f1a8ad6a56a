/*
 * Lists the items under a parent folder, decrypted with the given key, with or without a view
 * argument.
 */
package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

suspend fun loadFiles(api: JaltaRoApi, parentId: String?, key: SecretKeySpec): List<CloudItem> =
    api.listItems(parentId, key)

/**
 * This overload is not suspending and also forwards a view value.
 */
fun loadFiles(api: JaltaRoApi, parentId: String?, key: SecretKeySpec, view: String): List<CloudItem> {
    return api.listItems(parentId, key, view)
}
