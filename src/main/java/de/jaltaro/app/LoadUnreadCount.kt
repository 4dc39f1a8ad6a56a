package de.jaltaro.app

import de.jaltaro.app.JaltaRoModernUi.modernUnreadNotifications

fun loadUnreadCount(api: JaltaRoApi): Int =
    runCatching { modernUnreadNotifications(api) }.getOrDefault(0)
