package de.jaltaro.app

import javax.crypto.spec.SecretKeySpec

fun loadRootItems(api: JaltaRoApi, key: SecretKeySpec): List<CloudItem> {
    return api.listItems(null, key, "active")
}
