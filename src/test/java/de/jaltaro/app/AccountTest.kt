/*
 * Drives MainActivity through AppDriver against a stub server. The tests cover account figures,
 * server state, theme persistence, the backup entry and fingerprint unlock. The last test calls
 * BiometricVaultStore directly and checks its key-size rule and the loss of an invalidated
 * keystore key. Each test signs in with an account taken from the server.
 */
package de.jaltaro.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.jaltaro.stub.AndroidKeyStoreStandIn
import de.jaltaro.stub.Host
import de.jaltaro.stub.ShadowFingerprintPrompt
import de.jaltaro.stub.StubServer
import java.security.MessageDigest
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Figures, server state, theme, fingerprint unlock and the backup entry. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    /**
     * Runs before each test, so every test gets its own server from Host.install.
     */
    @Before fun server() { server = Host.install() }

    @Test
    fun theAccountShowsItsFiguresTheServerStateAndKeepsTheTheme() {
        val owner = server.account("owner")
        app.start().signIn(owner.email, owner.password)
        app.open("Konto und Server")
        app.waitFor("Olga Eigner")
        app.waitFor("0 B von 100,0 GB belegt")
        // 3 × 1024 is 3072 bytes, which in 1024 steps is 3,0 KB.
        app.putFile(null, "grundriss.pdf", ByteArray(3 * 1024))
        // The file was put in outside the UI, so the test leaves and reopens the screen before
        // expecting the new figure.
        app.open("App-Update").open("Konto und Server")
        app.waitFor("3,0 KB von 100,0 GB belegt")
        app.waitFor("Server: online")
        app.click("Dunkel")
        app.click("Handy-Sicherung verwalten")
        // The backup entry must start BackupActivity, read from Robolectric's record of started
        // activities.
        assertEquals(BackupActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
        // Closing and starting again makes a new activity, so the Selected check on "Dunkel" shows
        // the theme choice survived the restart.
        app.close()
        app.start().open("Konto und Server")
        app.waitFor("Server: online")
        assertTrue(app.nodes().any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Dunkel" } == true && it.config.getOrNull(SemanticsProperties.Selected) == true })
        // With the server stopped, the screen must say offline yet still show the last known
        // figures.
        server.stop()
        app.open("App-Update").open("Konto und Server")
        app.waitFor("Server: offline")
        app.waitFor("3,0 KB von 100,0 GB belegt")
    }

    @Test
    fun aFingerprintOpensTheVaultOnceItIsSwitchedOn() {
        val member = server.account("member")
        app.start().signIn(member.email, member.password).open("Konto und Server")
        app.click("Fingerabdruck-Entsperrung")
        // A successful touch finishes enrollment. After locking, a failed touch shows the retry
        // text and a second, successful one reaches the file list.
        ShadowFingerprintPrompt.touch(true)
        app.waitFor("Fingerabdruck-Entsperrung ist eingeschaltet.")
        app.click("Tresor sperren")
        app.click("Biometrie verwenden")
        ShadowFingerprintPrompt.touch(false)
        app.waitFor("Fingerabdruck nicht erkannt. Bitte versuche es erneut.")
        ShadowFingerprintPrompt.touch(true)
        app.waitFor("Einträge · aktualisiert")
        app.open("Konto und Server")
        app.click("Fingerabdruck-Entsperrung")
        app.waitFor("Fingerabdruck-Entsperrung wurde ausgeschaltet.")
        // Once switched off, locking shows the password screen without the biometric button.
        app.click("Tresor sperren")
        app.waitFor("Dateien öffnen")
        assertFalse(app.has("Biometrie verwenden"))
    }

    @Test
    fun onlyA32ByteKeyUnlocksAndAKeyThatNoLongerInitsClearsTheEntry() {
        app.start()
        val store = BiometricVaultStore(app.activity)
        val enrollment = store.prepareEnrollment("u1")
        // A 16-byte key is stored without complaint, but unlocking with it throws, so only a
        // 32-byte key opens the vault.
        store.finishEnrollment(enrollment, SecretKeySpec(ByteArray(16), "AES"))
        val error = assertThrows(IllegalArgumentException::class.java) { store.finishUnlock(store.prepareUnlock("u1")!!) }
        assertEquals("Der gespeicherte Tresorschlüssel ist ungültig.", error.message)

        store.finishEnrollment(store.prepareEnrollment("u1"), SecretKeySpec(ByteArray(32) { 3 }, "AES"))
        assertEquals(32, store.finishUnlock(store.prepareUnlock("u1")!!).encoded.size)
        // The keystore alias is "jaltaro-vault-" plus the hex of the first 12 bytes of SHA-256 of
        // the user id, which is 24 hex characters. Invalidating that key makes prepareUnlock
        // return null and switches the entry off.
        val digest = MessageDigest.getInstance("SHA-256").digest("u1".toByteArray()).take(12)
        AndroidKeyStoreStandIn.invalidate("jaltaro-vault-" + digest.joinToString("") { "%02x".format(it) })
        assertNull(store.prepareUnlock("u1"))
        assertFalse(store.isEnabled("u1"))
    }
}
