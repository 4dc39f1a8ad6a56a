package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

/**
 * A null parentId is passed on to listItems unchanged; a null view lists the active view.
 */
suspend fun loadFilesItems(
    api: JaltaRoApi,
    parentId: String?,
    key: SecretKeySpec,
    view: String?,
): List<CloudItem> = api.listItems(parentId, key, view ?: "active")
