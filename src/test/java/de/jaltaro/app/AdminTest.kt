/*
 * Drives the admin area against a stub server: approving and rejecting pending sign-ups, then
 * blocking, unblocking, promoting, inviting and revoking a member. The last test calls AdminAccess
 * directly and checks which path and write flag pairs it lets through, and that only the session
 * in use may call it. canLogIn checks server-side effects apart from the app's UI.
 */
package de.jaltaro.app

import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** User management and the server overview. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    @Before fun server() { server = Host.install() }

    /**
     * True when building a Remote with these credentials throws nothing.
     */
    private fun canLogIn(email: String, password: String) = runCatching { Remote(email, password) }.isSuccess

    @Test
    fun theOverviewShowsTheDrivesAndDecidesOnPendingAccounts() {
        val owner = server.account("owner")
        val beta = server.account("pending")
        // With the "pending" account and this sign-up, two accounts wait, hence "Beta-Freigaben
        // (2)".
        server.addPendingSignup("spam@dateihafen.example", "Sam Spam")
        app.start().signIn(owner.email, owner.password).open("Administration")
        app.waitFor("Dateihafen-Dateien")
        app.waitFor("Beta-Freigaben (2)")
        assertFalse(canLogIn("spam@dateihafen.example", StubServer.SIGNUP_PASSWORD))
        app.clickAfter("Sam Spam", "Freischalten")
        app.waitFor("Beta-Zugang freischalten?")
        // The dialog's button has the same text as the row's. The driver picks the newest matching
        // node, which is the one in the dialog.
        app.click("Freischalten")
        app.waitUntil("the dialog to close") { !app.has("Beta-Zugang freischalten?") }
        // The overview is refreshed by hand after the dialog closes; only then does the count drop
        // to 1.
        app.click("Aktualisieren")
        app.waitFor("Beta-Freigaben (1)")
        assertTrue(canLogIn("spam@dateihafen.example", StubServer.SIGNUP_PASSWORD))
        app.clickAfter("Bea Beta", "Ablehnen")
        app.click("Ablehnen")
        app.waitUntil("the dialog to close") { !app.has("Beta-Zugang ablehnen?") }
        app.click("Aktualisieren")
        app.waitFor("Keine Konten warten auf Freigabe.")
        assertFalse(canLogIn(beta.email, beta.password))
    }

    @Test
    fun accountsAreBlockedPromotedEndedAndInvited() {
        val owner = server.account("owner")
        val member = server.account("member")
        val memberDevice = Remote(member.email, member.password)
        app.start().signIn(owner.email, owner.password).open("Administration")
        app.click("Weitere Kontoverwaltung →")
        app.waitFor("Mia Mitglied")
        app.clickAfter("Mia Mitglied", "Sperren")
        app.waitFor("Gesperrt")
        assertFalse(canLogIn(member.email, member.password))
        app.click("Entsperren")
        app.waitUntil("unblocked") { !app.has("Gesperrt") }
        assertTrue(canLogIn(member.email, member.password))
        app.clickAfter("Mia Mitglied", "Admin")
        // "Admin · " texts go from 1 to 2 as Mia is promoted, and back to 1 when she is made a
        // user again.
        app.waitUntil("the new role") { app.texts().count { it.startsWith("Admin · ") } == 2 }
        app.clickAfter("Mia Mitglied", "Nutzer")
        app.waitUntil("the role back") { app.texts().count { it.startsWith("Admin · ") } == 1 }
        app.click("Einladungscode erstellen")
        app.waitFor("Einladung erstellt: ")
        // The member, now back to the user role, must not see the Administration entry.
        app.logOut().signIn(member.email, member.password)
        assertFalse(app.has("Administration"))
        app.logOut().signIn(owner.email, owner.password).open("Administration")
        app.click("Weitere Kontoverwaltung →")
        app.clickAfter("Mia Mitglied", "Entziehen")
        app.waitFor("Sitzungen wurden beendet.")
        // After "Entziehen", the member's earlier Remote session is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { memberDevice.call("GET", "/api/v1/me") }
    }

    @Test
    fun adminAccessLetsOnlyTheOverviewAndDecisionsThroughForTheSessionInUse() {
        val admin = server.account("admin")
        app.start().signIn(admin.email, admin.password)
        val session = FileTrashActions.captureSession(app.activity)
        // A well-formed id of 32 hex characters.
        val id = "0123456789abcdef0123456789abcdef"
        assertTrue(AdminAccess.request(app.activity, session, "/api/v1/admin/overview", false).contains("disks"))
        // Each pair must be refused with the same message. The pairs are: the user list, the
        // overview as a write, approve as a read, delete as a write, a non-hex id, and a path with
        // "..".
        for ((path, mutate) in listOf(
            "/api/v1/admin/users" to false, "/api/v1/admin/overview" to true, "/api/v1/admin/users/$id/approve" to false,
            "/api/v1/admin/users/$id/delete" to true, "/api/v1/admin/users/x/approve" to true, "/api/v1/admin/users/$id/approve/../x" to true,
        )) {
            val error = assertThrows(IllegalArgumentException::class.java) { AdminAccess.request(app.activity, session, path, mutate) }
            assertEquals("Ungültige Adminaktion", error.message)
        }
        // A session other than the one signed in fails with IllegalStateException, not with the
        // argument error.
        assertThrows(IllegalStateException::class.java) { AdminAccess.request(app.activity, "$session-alt", "/api/v1/admin/overview", false) }
    }
}
