package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

/**
 * A null parentId or view is passed on to listItems unchanged.
 */
suspend fun loadFilesItems(
    api: JaltaRoApi,
    parentId: String?,
    key: SecretKeySpec,
    view: String?,
): List<CloudItem> = api.listItems(parentId, key, view)
