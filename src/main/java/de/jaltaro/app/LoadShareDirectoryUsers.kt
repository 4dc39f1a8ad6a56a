package de.jaltaro.app

fun loadShareDirectoryUsers(api: JaltaRoApi): List<ShareDirectoryUser> =
    api.shareDirectory()
