package de.jaltaro.app

fun loadUnreadCount(api: JaltaRoApi): Int =
    runCatching { modernUnreadNotifications(api) }.getOrDefault(0)
