/*
 * Checks how files open after sign-in. A text file goes decrypted to another app and is served
 * from an offline copy once the server stops. Photos show in the in-app viewer, and a video is
 * decrypted into a cache file for the player. Oversized files are refused, and earlier versions
 * can be restored. Uploads that the app does not make itself are sent directly through Remote,
 * using VaultCrypto envelopes and encrypted chunks.
 */
package de.jaltaro.app

import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Files open decrypted in another app, photos in the viewer, videos in the player. */
@RunWith(RobolectricTestRunner::class)
class OpenFilesTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    @Before fun server() { server = Host.install() }

    /**
     * A black JPEG of the given width and four pixels high, so the two photos differ.
     */
    private fun jpeg(width: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    private fun openedBytes(): ByteArray {
        // Waits until an activity has been started, then takes that intent; its type must be
        // text/plain, and its data URI is read through the app's content resolver.
        app.waitUntil("the file to open") { shadowOf(app.activity).peekNextStartedActivity() != null }
        val view = shadowOf(app.activity).nextStartedActivity
        assertEquals("text/plain", view.type)
        return app.activity.contentResolver.openInputStream(view.data!!)!!.readBytes()
    }

    @Test
    fun aFileOpensDecryptedAndItsOfflineCopyServesItWhileTheServerIsAway() {
        val member = server.account("member")
        app.start().signIn(member.email, member.password)
        app.putFile(null, "brief.txt", "Liebe Grüße".toByteArray())
        app.click("Aktualisieren")
        app.click("brief.txt")
        assertArrayEquals("Liebe Grüße".toByteArray(), openedBytes())
        // With the server stopped, the second open can only come from the copy kept by the first.
        server.stop()
        app.click("brief.txt")
        assertArrayEquals("Liebe Grüße".toByteArray(), openedBytes())
    }

    @Test
    fun photosShowInTheViewerAndVideosPlayFromADecryptedFile() {
        val admin = server.account("admin")
        app.start().signIn(admin.email, admin.password)
        app.putFile(null, "a-berg.jpg", jpeg(4))
        app.putFile(null, "b-see.jpg", jpeg(6))
        app.putFile(null, "clip.mp4", "kein echtes Video".toByteArray())
        app.click("Aktualisieren")
        app.click("a-berg.jpg")
        // The viewer shows 1 / 2 for the first photo and moves to 2 / 2, the other photo, after
        // Nächstes.
        app.waitFor("1 / 2")
        app.click("Nächstes ›")
        app.waitFor("2 / 2")
        app.waitFor("b-see.jpg")
        app.click("Schließen")
        app.click("clip.mp4")
        app.waitFor("Schließen")
        // The decrypted video sits in exactly one cache file whose name starts with pc-video-, and
        // closing the player deletes it.
        val decrypted = app.activity.cacheDir.listFiles()!!.single { it.name.startsWith("pc-video-") }
        assertArrayEquals("kein echtes Video".toByteArray(), decrypted.readBytes())
        app.click("Schließen")
        app.waitUntil("the video file to go") { !File(decrypted.path).exists() }
    }

    @Test
    fun aFileOver250MegabytesIsRefused() {
        val owner = server.account("owner")
        app.start().signIn(owner.email, owner.password)
        val key = ModernAutoVaultStore(app.activity).load(owner.id)!!
        val envelope = VaultCrypto.createItemEnvelope(key, "riesig.bin", JSONObject().put("mime", "application/octet-stream"))
        val remote = Remote(owner.email, owner.password)
        // 63 chunks of one byte each are uploaded while the declared totalSize is 262,144,001
        // bytes, that is 250 × 1,048,576 + 1, one byte over the size the app refuses.
        val chunks = 63
        val upload = remote.call("POST", "/api/v1/uploads", JSONObject().put("parentId", JSONObject.NULL)
            .put("encryptedName", envelope.encryptedName).put("encryptedMetadata", envelope.encryptedMetadata)
            .put("totalSize", 262_144_001L).put("chunkSize", 4 * 1024 * 1024).put("chunkCount", chunks)).getString("uploadId")
        // Each chunk is encrypted with its index and the total chunk count, and Remote.put sends
        // the chunk's SHA-256.
        repeat(chunks) { remote.put("/api/v1/uploads/$upload/chunks/$it", VaultCrypto.encryptFileChunk(envelope, ByteArray(1), it, chunks)) }
        remote.call("POST", "/api/v1/uploads/$upload/complete", JSONObject())
        app.click("Aktualisieren")
        app.click("riesig.bin")
        app.waitFor("Dateien über 250 MB folgen mit dem Streaming-Ausbau der App.")
    }

    @Test
    fun anEarlierVersionIsListedAndRestored() {
        val member = server.account("member")
        app.start().signIn(member.email, member.password)
        app.putFile(null, "plan.txt", "Erster Plan".toByteArray())
        val key = ModernAutoVaultStore(app.activity).load(member.id)!!
        val item = JaltaRoApi(app.activity).listItems(null, key).single { it.name == "plan.txt" }
        val envelope = VaultCrypto.createItemEnvelope(key, "plan.txt", JSONObject().put("mime", "text/plain"))
        val remote = Remote(member.email, member.password)
        // replaceItemId turns this upload into a new version of plan.txt; totalSize 12 is the byte
        // length of "Zweiter Plan".
        val upload = remote.call("POST", "/api/v1/uploads", JSONObject().put("parentId", JSONObject.NULL).put("replaceItemId", item.id)
            .put("encryptedName", envelope.encryptedName).put("encryptedMetadata", envelope.encryptedMetadata)
            .put("totalSize", 12).put("chunkSize", 4 * 1024 * 1024).put("chunkCount", 1)).getString("uploadId")
        remote.put("/api/v1/uploads/$upload/chunks/0", VaultCrypto.encryptFileChunk(envelope, "Zweiter Plan".toByteArray(), 0, 1))
        remote.call("POST", "/api/v1/uploads/$upload/complete", JSONObject())
        app.click("Aktualisieren")
        app.click("plan.txt")
        assertArrayEquals("Zweiter Plan".toByteArray(), openedBytes())
        app.click("plan.txt Aktionen")
        app.click("Versionen")
        app.click("Wiederherstellen")
        app.waitFor("Dateiversion wurde wiederhergestellt.")
        // Waits until the refresh text is gone, so the next open sees the restored version with
        // "Erster Plan".
        app.waitUntil("the folder to reload") { !app.has("Dateiliste wird aktualisiert") }
        app.click("plan.txt")
        assertArrayEquals("Erster Plan".toByteArray(), openedBytes())
    }
}
