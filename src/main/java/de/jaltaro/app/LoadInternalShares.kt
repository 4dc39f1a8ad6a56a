package de.jaltaro.app

fun loadInternalShares(api: JaltaRoApi): List<InternalShareRecord> =
    runCatching { api.listInternalShares() }.getOrDefault(emptyList())
