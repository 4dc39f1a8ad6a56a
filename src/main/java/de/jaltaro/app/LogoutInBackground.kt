/*
 * Runs the API logout on the IO dispatcher, suspending until it returns.
 */
package de.jaltaro.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutInBackground(
    api: JaltaRoApi
) {
    withContext(Dispatchers.IO) {
        api.logout()
    }
}
