package de.jaltaro.app

fun loadOwnedShares(api: JaltaRoApi): List<ModernOwnedShare> =
    runCatching { modernOwnedShares(api) }.getOrDefault(emptyList())
