/*
 * Delegates to AppUpdateManager.fetchUpdateInfo; checkForUpdate runs it on Dispatchers.IO.
 */
package de.jaltaro.app

suspend fun loadUpdateInfo(): UpdateInfo = AppUpdateManager.fetchUpdateInfo()
