// The start: the server stand-in and the device stand-ins, then MainActivity in Robolectric (the
// host), printing the texts of the first screen; -Dstart.account=<seed key> also signs that
// account in and prints the files screen.
package de.jaltaro.stub

import de.jaltaro.app.AppDriver
import de.jaltaro.app.signIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val app = AppDriver()

    @Test
    fun start() {
        val server = Host.install()
        app.start().waitFor("Anmelden")
        println("Dateihafen zeigt: " + app.texts())
        val key = System.getProperty("start.account").orEmpty()
        if (key.isNotBlank()) {
            val account = server.account(key)
            app.signIn(account.email, account.password)
            println("Nach der Anmeldung als ${account.email}: " + app.texts())
        }
    }
}
