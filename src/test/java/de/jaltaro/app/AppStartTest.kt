/*
 * Starts the app with no session stored and checks that the welcome text and the sign-in button
 * appear.
 */
package de.jaltaro.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun withoutStoredSessionTheLoginScreenShows() {
        val app = AppDriver().start()
        app.waitFor("Willkommen zur Dateihafen-Beta")
        assertTrue(app.has("Anmelden"))
    }
}
