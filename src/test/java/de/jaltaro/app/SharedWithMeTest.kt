/*
 * Checks what a recipient can open from a received share. The first test builds a folder as the
 * owner, with a subfolder, a text file and two photos, and shares it with the member. As the
 * member, it then opens the text file through a view intent, browses into the subfolder and pages
 * through the photos. The second test uses no screens: sealed encrypts a share key and manifest
 * the way an owner's app would. openInternalShare must then accept only a 32-byte key, a version-2
 * folder manifest and an identity that holds its private envelope.
 */
package de.jaltaro.app

import de.jaltaro.stub.Host
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import de.jaltaro.stub.StubServer
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The received shares, opened with their folders, files and photos. */
@RunWith(RobolectricTestRunner::class)
class SharedWithMeTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    @Before fun server() { server = Host.install() }

    /**
     * A real 4×4 JPEG written by ImageIO, so the photo viewer gets image bytes it can decode.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun aShareOpensWithItsFoldersFilesAndPhotos() {
        val owner = server.account("owner")
        val member = server.account("member")
        app.start().signIn(member.email, member.password).waitForSharingIdentity().logOut()
        app.signIn(owner.email, owner.password)
        app.newFolder("Album")
        app.waitFor("Ordner „Album“ erstellt.")
        app.click("Album")
        app.waitFor("0 Einträge")
        app.newFolder("Strand")
        app.waitFor("1 Einträge")
        app.putFile("Album", "liesmich.txt", "Geteilter Text".toByteArray())
        val api = JaltaRoApi(app.activity)
        val key = ModernAutoVaultStore(app.activity).load(owner.id)!!
        // Lists the root (null parent) to find Album, then Album's items to find Strand.
        val strand = api.listItems(api.listItems(null, key).first { it.name == "Album" }.id, key).first { it.name == "Strand" }
        api.uploadFile(strand.id, "welle.jpg", null, jpeg, key) { _, _ -> }
        api.uploadFile(strand.id, "sand.jpg", null, jpeg, key) { _, _ -> }
        app.click("↑ Nach oben")
        app.click("Album Aktionen")
        app.click("Freigabelinks")
        app.click("Mia Mitglied")
        app.click("Sicher freigeben")
        app.waitFor("freigegeben.")

        app.logOut().signIn(member.email, member.password).open("Mit mir geteilt")
        app.click("Von Olga Eigner")
        // Three matches the three files across Album and Strand; Album holds only two items at its
        // top level, so the subfolder is not what is counted.
        app.waitFor("Nur lesen · 3 Einträge")
        app.click("liesmich.txt")
        // The view activity starts only after some waiting, so this polls for it before the intent
        // is read.
        app.waitUntil("the file to open") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals("text/plain", view.type)
        // The bytes behind the intent's Uri must equal the uploaded text, so the app hands over
        // the decrypted content.
        assertArrayEquals("Geteilter Text".toByteArray(), app.activity.contentResolver.openInputStream(view.data!!)!!.readBytes())
        app.click("Strand")
        app.waitFor("Album / Strand")
        app.click("welle.jpg")
        // welle.jpg is photo 1 of the two in Strand; Next moves to sand.jpg.
        app.waitFor("1 / 2")
        app.click("Nächstes ›")
        app.waitFor("sand.jpg")
        app.click("Schließen")
        app.click("‹ Zurück")
        app.waitFor("liesmich.txt")
        app.click("‹ Alle Freigaben")
        app.waitFor("Meine Freigaben")
        assertEquals(false, app.has("Hinzufügen"))
    }

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** The share's secret and manifest sealed as an owner's app would, with what the test picks. */
    private fun sealed(publicKey: JSONObject, shareKey: ByteArray, manifest: JSONObject): Pair<JSONObject, JSONObject> {
        val spki = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKey.getString("spki"))))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
        // Names SHA-256 for MGF1 as well, because Java's default for this transformation uses
        // SHA-1 there.
        rsa.init(Cipher.ENCRYPT_MODE, spki, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        val iv = ByteArray(12)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        // copyOf(32) pads a shorter key with zeros so AES still runs, while RSA seals the key at
        // its real length; a 16-byte key thus reaches openInternalShare as 16 bytes and is
        // rejected there.
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(shareKey.copyOf(32), "AES"), GCMParameterSpec(128, iv))
        // openInternalShare must use the same additional data, or the GCM tag check fails.
        aes.updateAAD("jaltaro:v2:folder-share".toByteArray())
        // Returns the RSA-sealed share key first and the encrypted manifest with its IV second;
        // callers destructure them as (secret, encrypted) and pass them to InternalShareRecord the
        // other way round.
        return JSONObject().put("ciphertext", b64(rsa.doFinal(shareKey))) to
            JSONObject().put("iv", b64(iv)).put("ciphertext", b64(aes.doFinal(manifest.toString().toByteArray())))
    }

    @Test
    fun aShareOpensOnlyWithAPrivateKeyA32ByteShareKeyAndAVersion2FolderManifest() {
        val key = SecretKeySpec(ByteArray(32) { 7 }, "AES")
        val material = VaultCrypto.createSharingIdentity(key)
        val identity = SharingIdentity(material.publicKey, material.privateEnvelope)
        fun open(shareKey: ByteArray, manifest: JSONObject): OpenedInternalShare {
            val (secret, encrypted) = sealed(material.publicKey, shareKey, manifest)
            return VaultCrypto.openInternalShare(key, identity, InternalShareRecord("s", "O", "o@x", "read", encrypted, secret, JSONArray(), 0, 0))
        }
        // The manifest that opens: version 2, kind folder, a root name and no entries.
        val folder = JSONObject().put("v", 2).put("kind", "folder").put("rootName", "Ordner").put("entries", JSONArray())
        assertEquals("Ordner", open(ByteArray(32) { 1 }, folder).rootName)
        // Each bad manifest is a copy of folder with one field changed; version 1 and kind file
        // give the same error.
        for (manifest in listOf(JSONObject(folder.toString()).put("v", 1), JSONObject(folder.toString()).put("kind", "file"))) {
            val error = assertThrows(IllegalArgumentException::class.java) { open(ByteArray(32) { 1 }, manifest) }
            assertEquals("Das Freigabemanifest ist ungültig.", error.message)
        }
        // The manifest is valid here, so only the 16-byte key causes this error.
        val short = assertThrows(IllegalArgumentException::class.java) { open(ByteArray(16) { 1 }, folder) }
        assertEquals("Der interne Freigabeschlüssel ist ungültig.", short.message)
        val (secret, encrypted) = sealed(material.publicKey, ByteArray(32), folder)
        val missing = assertThrows(IllegalStateException::class.java) {
            // An identity without its private envelope fails with IllegalStateException, unlike
            // the argument errors above.
            VaultCrypto.openInternalShare(key, SharingIdentity(material.publicKey, null), InternalShareRecord("s", "O", "o@x", "read", encrypted, secret, JSONArray(), 0, 0))
        }
        assertEquals("Der private Freigabeschlüssel fehlt.", missing.message)
    }
}
