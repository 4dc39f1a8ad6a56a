package de.jaltaro.app

fun loadInternalShares(api: JaltaRoApi): List<InternalShareRecord> =
    api.listInternalShares()
