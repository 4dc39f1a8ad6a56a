package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernOwnedShares

fun loadOwnedShares(api: JaltaRoApi): List<ModernOwnedShare> =
    modernOwnedShares(api)
