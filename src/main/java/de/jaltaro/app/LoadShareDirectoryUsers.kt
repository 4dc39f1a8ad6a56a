package de.jaltaro.app

fun loadShareDirectoryUsers(api: JaltaRoApi): List<ShareDirectoryUser> =
    runCatching { api.shareDirectory() }.getOrDefault(emptyList())
