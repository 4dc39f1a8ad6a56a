package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernOwnedShares

fun loadOwnedShares(api: JaltaRoApi): List<ModernOwnedShare> =
    runCatching { modernOwnedShares(api) }.getOrDefault(emptyList())
