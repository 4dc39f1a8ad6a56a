package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

fun loadFiles(api: JaltaRoApi, parentId: String?, key: SecretKeySpec, view: String): List<CloudItem> {
    return api.listItems(parentId, key, view)
}
