/*
 * Covers the session through AppDriver: sign-in errors, the second factor, unlocking the vault,
 * restoring a kept session after a restart, logout, locking, back navigation and a session ended
 * by the server. Codes for the second factor are computed with StubServer.totp from the account's
 * secret and the current time in seconds.
 */
package de.jaltaro.app

import android.os.Looper
import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start, log in (with second factor), unlock, lock, log out, back. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    @Before fun server() { server = Host.install() }

    @Test
    fun wrongPasswordShowsTheServersMessageAndTheRightOneUnlocks() {
        val member = server.account("member")
        // logIn stops before unlocking so the server's error text can be read; the right password
        // then leads to the unlock screen, where a wrong password is refused as well.
        val app = app.start().logIn(member.email, "falsch")
        app.waitFor("E-Mail oder Passwort ist falsch.")
        app.type("Passwort", member.password)
        app.click("Anmelden")
        app.waitFor("Entsperre deine verschlüsselten Dateien")
        app.type("Passwort", "falsch")
        app.click("Dateien öffnen")
        app.waitFor("Der Tresor konnte nicht entsperrt werden. Prüfe dein Passwort.")
        app.type("Passwort", member.password)
        app.click("Dateien öffnen")
        app.waitFor("Einträge · aktualisiert")
    }

    @Test
    fun secondFactorIsAskedAndChecked() {
        val account = server.account("totp")
        val app = app.start().logIn(account.email, account.password)
        app.waitFor("Bestätigungscode")
        // 000000 is used unless it happens to be the current code, so the typed code is always a
        // wrong one.
        app.type("Bestätigungscode", "000000".takeIf { it != StubServer.totp(account.totpSecret, System.currentTimeMillis() / 1000) } ?: "111111")
        app.click("Tresor öffnen")
        app.waitFor("Der Bestätigungscode ist ungültig.")
        app.type("Bestätigungscode", StubServer.totp(account.totpSecret, System.currentTimeMillis() / 1000))
        app.click("Tresor öffnen")
        app.waitFor("Entsperre deine verschlüsselten Dateien")
    }

    @Test
    fun aRestartedActivityRestoresTheSessionWithTheKeptKeyAndLogoutEndsIt() {
        val owner = server.account("owner")
        // The app is closed after sign-in; starting it again must show the file list without a new
        // sign-in.
        app.start().signIn(owner.email, owner.password).close()
        val again = app.start()
        again.waitFor("Einträge · aktualisiert")
        again.click("Menü öffnen")
        again.click("Konto und Server")
        again.click("Abmelden")
        again.waitFor("Willkommen zur Dateihafen-Beta")
        // Logout removes both the stored vault key and the stored session.
        assertNull(ModernAutoVaultStore(RuntimeEnvironment.getApplication()).load(owner.id))
        assertFalse(JaltaRoApi(RuntimeEnvironment.getApplication()).hasStoredSession())
    }

    @Test
    fun lockAsksForThePasswordAgain() {
        val admin = server.account("admin")
        val app = app.start().signIn(admin.email, admin.password)
        app.click("Menü öffnen")
        app.click("Konto und Server")
        app.click("Tresor sperren")
        app.waitFor("Entsperre deine verschlüsselten Dateien")
    }

    @Test
    fun backReturnsToTheFilesAndASecondBackOnTheFilesLeaves() {
        val member = server.account("member")
        val app = app.start().signIn(member.email, member.password)
        app.click("Menü öffnen")
        app.click("App-Update")
        app.waitFor("Sicher aktualisieren")
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.waitFor("Einträge · aktualisiert")
        // The first back on the file list does not leave the app; only the next one moves the task
        // to the back.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertFalse(shadowOf(app.activity).isTaskMovedToBack)
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertTrue(shadowOf(app.activity).isTaskMovedToBack)
    }

    @Test
    fun anEndedSessionReturnsToTheLoginOnTheNextRefresh() {
        val member = server.account("member")
        val app = app.start().signIn(member.email, member.password)
        val admin = server.account("admin")
        // An admin revokes the member's sessions directly on the server, and the app's next
        // refresh must notice this.
        Remote(admin.email, admin.password).call("POST", "/api/v1/admin/users/${member.id}/sessions/revoke")
        app.click("Aktualisieren")
        app.waitFor("Willkommen zur Dateihafen-Beta")
        assertFalse(JaltaRoApi(RuntimeEnvironment.getApplication()).hasStoredSession())
    }
}
