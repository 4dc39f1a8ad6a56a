/*
 * Drives the app under Robolectric through the AppDriver rule against the StubServer to check
 * sharing between accounts. The first test has the owner share a folder with one account. It then
 * switches accounts by logging out and in, and checks the notification, the received share, a
 * permission change and the end of the share from both sides. The second sends an invitation link
 * through the share chooser and opens it in a new app start as another account. The third calls
 * the API and VaultCrypto directly to show that one recipient without a sharing key blocks the
 * whole share.
 */
package de.jaltaro.app

import android.content.Intent
import android.net.Uri
import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Share with accounts, invitation links, own shares, notifications. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    /**
     * Runs before each test, so every test works with the server that Host.install returns for it.
     */
    @Before fun server() { server = Host.install() }

    /**
     * Waits for the creation message before putFile, so the file goes into a folder that already
     * exists.
     */
    private fun folderWithFile(name: String) {
        app.newFolder(name)
        app.waitFor("Ordner „$name“ erstellt.")
        app.putFile(name, "notiz.txt", "Hallo".toByteArray())
    }

    @Test
    fun aFolderSharedWithAnAccountArrivesThereAndTheOwnerManagesIt() {
        val owner = server.account("owner")
        val member = server.account("member")
        // The member needs a sharing identity before the owner can pick them; the third test shows
        // that a recipient without a public key stops the share.
        app.start().signIn(member.email, member.password).waitForSharingIdentity().logOut()
        app.signIn(owner.email, owner.password)
        folderWithFile("Projekt")
        app.click("Projekt Aktionen")
        app.click("Freigabelinks")
        app.click("Mia Mitglied")
        app.click("Sicher freigeben")
        app.waitFor("Der Ordner wurde sicher für 1 Konto/Konten freigegeben.")
        app.logOut().signIn(member.email, member.password)
        app.open("Konto und Server")
        // One notification for the new share; opening the notifications brings the count to none.
        app.waitFor("1 neue Hinweise")
        app.click("Benachrichtigungen")
        app.waitFor("Keine neuen Hinweise")
        app.open("Mit mir geteilt")
        app.waitFor("Von Olga Eigner")
        // No permission was chosen when sharing, so the share is read-only.
        app.waitFor("Nur lesen")

        app.logOut().signIn(owner.email, owner.password)
        app.open("Mit mir geteilt")
        // The owner's own share is listed here with its recipient.
        app.waitFor("Mia Mitglied · member@dateihafen.example")
        app.click("Hochladen erlauben")
        app.waitFor("Berechtigung wurde geändert.")
        app.waitFor("Lesen und Hochladen")
        app.logOut().signIn(member.email, member.password)
        app.open("Mit mir geteilt")
        app.waitFor("Lesen und Hochladen")

        app.logOut().signIn(owner.email, owner.password)
        app.open("Mit mir geteilt")
        app.click("Freigabe beenden")
        app.waitFor("Du hast noch keine Ordner freigegeben.")
        app.logOut().signIn(member.email, member.password)
        app.open("Mit mir geteilt")
        app.waitFor("Noch nichts mit dir geteilt.")
    }

    @Test
    fun anInvitationLinkGivesTheShareToWhoeverAcceptsItAfterUnlocking() {
        val owner = server.account("owner")
        val admin = server.account("admin")
        app.start().signIn(owner.email, owner.password)
        folderWithFile("Urlaub")
        app.click("Urlaub Aktionen")
        app.click("Freigabelinks")
        app.click("Einladungslink senden")
        app.waitFor("Einladungslink wurde erstellt.")
        val chooser = shadowOf(app.activity).nextStartedActivity
        // The chooser wraps the actual send intent, whose text is the link.
        val link = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(link, link.startsWith("https://portal.example/einladung#"))
        app.logOut()
        // Closing the app makes the link arrive with a new start as an ACTION_VIEW intent.
        app.close()

        // The admin was never picked as a recipient; accepting the link after signing in is enough
        // to get the share.
        app.start(Intent(Intent.ACTION_VIEW, Uri.parse(link))).signIn(admin.email, admin.password)
        app.waitFor("Einladung angenommen.")
        app.waitFor("Von Olga Eigner")
        app.logOut().signIn(owner.email, owner.password)
        app.open("Mit mir geteilt")
        app.waitFor("Anton Admin · admin@dateihafen.example")
        app.click("Entfernen")
        app.waitFor("Benutzer wurde aus der Freigabe entfernt.")
        app.waitFor("Noch keine Empfänger.")
    }

    @Test
    fun aMissingPublicKeyStopsTheWholeShareAndOnlyA32ByteKeyIsSealed() {
        val owner = server.account("owner")
        app.start().signIn(owner.email, owner.password)
        folderWithFile("Intern")
        val api = JaltaRoApi(app.activity)
        val key = ModernAutoVaultStore(app.activity).load(owner.id)!!
        val folder = api.listItems(null, key).first { it.name == "Intern" }
        val entries = api.collectFolderEntries(folder, key)
        val material = VaultCrypto.createFolderShare(key, folder.name, entries, "read")
        val ready = ShareDirectoryUser("a", "a@x", "A", "member", VaultCrypto.createSharingIdentity(key).publicKey, true)
        val notReady = ShareDirectoryUser("b", "b@x", "Bea", "member", null, false)
        // Bea has no public key, so the call throws, and the next line shows that no share was
        // created for the ready user either.
        val error = assertThrows(IllegalStateException::class.java) { api.createInternalShare(folder, entries, material, listOf(ready, notReady), "read") }
        assertEquals("Bea ist für sichere Freigaben noch nicht bereit.", error.message)
        assertEquals(0, JaltaRoModernUi.modernOwnedShares(api).size)
        assertThrows(IllegalArgumentException::class.java) { VaultCrypto.sealInternalShareSecret(ready.publicKey!!, ByteArray(16)) }
        assertThrows(IllegalArgumentException::class.java) {
            // A copy of the ready key with its algorithm changed is refused even with a 32-byte
            // secret; copying through toString leaves ready.publicKey unchanged.
            VaultCrypto.sealInternalShareSecret(JSONObject(ready.publicKey.toString()).put("algorithm", "RSA-OAEP"), SecretKeySpec(ByteArray(32), "AES").encoded)
        }
    }
}
