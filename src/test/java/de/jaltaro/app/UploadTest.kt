/*
 * Tests uploads as a user makes them. Files are written to a temporary folder that plays the phone
 * and are handed to the app's picker through FolderProvider.choose after a tap on Hinzufügen. The
 * first test uploads into an open folder and checks renaming by content type and free names on a
 * clash. The second has a recipient upload into a share that allows it, then has another recipient
 * read the result. The third checks the UploadNames and UploadConflicts rules directly, then the
 * chunk counts of API uploads around 4 MiB.
 */
package de.jaltaro.app

import de.jaltaro.stub.FolderProvider
import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Files chosen in the picker go into the open folder or into a share. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer
    /**
     * JUnit makes a new instance per test, so each test writes into its own temporary folder.
     */
    private val phone: File = Files.createTempDirectory("telefon").toFile()
    /**
     * The first four bytes of a JPEG file (start-of-image plus APP0 marker), which the type
     * detection below recognises.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte())

    @Before fun server() { server = Host.install() }

    private fun file(name: String, bytes: ByteArray) = File(phone, name).apply { writeBytes(bytes) }

    private fun upload(vararg files: File) {
        app.click("Hinzufügen")
        FolderProvider.choose(app.activity, *files)
    }

    @Test
    fun chosenFilesLandInTheOpenFolderWithFreeNamesAndTheirRealType() {
        val member = server.account("member")
        app.start().signIn(member.email, member.password)
        app.newFolder("Import")
        app.waitFor("1 Einträge")
        app.click("Import")
        app.waitFor("0 Einträge")
        // bild.png holds JPEG bytes, so it is stored as bild.jpg.
        upload(file("notiz.txt", "12345".toByteArray()), file("bild.png", jpeg))
        app.waitFor("2 Datei(en) hochgeladen.")
        app.waitFor("2 Einträge")
        app.waitFor("bild.jpg")
        // The same name again gets the free name notiz (2).txt, while the first file keeps its
        // name and 5 bytes.
        upload(File(phone, "notiz.txt"))
        app.waitFor("notiz (2).txt")
        app.waitFor("notiz.txt, 5 B")
    }

    @Test
    fun aShareThatAllowsUploadsTakesChosenFiles() {
        val owner = server.account("owner")
        val member = server.account("member")
        val admin = server.account("admin")
        app.start().signIn(admin.email, admin.password).waitForSharingIdentity().logOut()
        // Both recipients need a sharing identity before the owner can pick them.
        app.signIn(member.email, member.password).waitForSharingIdentity().logOut().signIn(owner.email, owner.password)
        app.newFolder("Eingang")
        app.waitFor("Ordner „Eingang“ erstellt.")
        app.putFile("Eingang", "regeln.txt", "Bitte hier ablegen".toByteArray())
        app.click("Eingang Aktionen")
        app.click("Freigabelinks")
        app.click("Mia Mitglied")
        app.click("Anton Admin")
        app.click("Lesen und Hochladen")
        app.click("Sicher freigeben")
        app.waitFor("freigegeben.")
        app.logOut().signIn(member.email, member.password).open("Mit mir geteilt")
        app.click("Von Olga Eigner")
        app.waitFor("Lesen und Hochladen · 1 Einträge")
        val pdf = "%PDF-1.7 Messprotokoll".toByteArray()
        upload(file("beitrag.txt", "Mein Beitrag".toByteArray()), file("protokoll.pdf", pdf))
        app.waitFor("2 Datei(en) hochgeladen.")
        val files = JaltaRoApi(app.activity).listInternalShares().single().files
        // The share's files array lists the two uploads in picker order: 12 bytes for Mein
        // Beitrag, then the PDF's length.
        assertEquals(listOf(12L, pdf.size.toLong()), (0 until files.length()).map { files.getJSONObject(it).getLong("totalSize") })
        app.waitFor("Lesen und Hochladen · 3 Einträge")
        assertArrayEquals("Mein Beitrag".toByteArray(), opened("beitrag.txt"))
        app.click("‹ Alle Freigaben")
        app.click("Von Olga Eigner")
        app.waitFor("Lesen und Hochladen · 3 Einträge")
        // A new start, so that no answer still on its way to the member's screen lands in the admin's.
        app.logOut().close()
        app.start().signIn(admin.email, admin.password).open("Mit mir geteilt")
        app.click("Von Olga Eigner")
        app.waitFor("Lesen und Hochladen · 3 Einträge")
        assertArrayEquals(pdf, opened("protokoll.pdf"))
    }

    /** Taps the file and reads what the app handed to another app. */
    private fun opened(name: String): ByteArray {
        // Drops earlier started activities, so the wait below sees the intent from this tap and
        // not an older one.
        shadowOf(app.activity).clearNextStartedActivities()
        app.click(name)
        app.waitUntil("$name to open") { shadowOf(app.activity).peekNextStartedActivity() != null }
        return app.activity.contentResolver.openInputStream(shadowOf(app.activity).nextStartedActivity.data!!)!!.readBytes()
    }

    @Test
    fun namesTypesFreeNamesAndChunkCountsFollowTheRules() {
        // Content wins over the claimed type: JPEG bytes claimed as PNG give image/jpeg.
        assertEquals("image/jpeg", UploadNames.mime("image/png", jpeg))
        assertEquals("image/png", UploadNames.mime(null, byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10)))
        assertEquals("application/pdf", UploadNames.mime("text/plain", "%PDF-1.7".toByteArray()))
        // For ftyp files the brands decide: major brand mif1 with avif among the compatible brands
        // gives AVIF, and major brand heic gives HEIC.
        assertEquals("image/avif", UploadNames.mime(null, "\u0000\u0000\u0000\u0018ftypmif1\u0000\u0000\u0000\u0000heicavif".toByteArray()))
        assertEquals("image/heic", UploadNames.mime(null, "\u0000\u0000\u0000\u0018ftypheic\u0000\u0000\u0000\u0000mif1".toByteArray()))
        // Without a content match the claimed type is lowercased and its parameters are dropped; a
        // blank claim with no bytes gives octet-stream.
        assertEquals("text/plain", UploadNames.mime("Text/Plain; charset=utf-8", "x".toByteArray()))
        assertEquals("application/octet-stream", UploadNames.mime(" ", null))

        // The extension follows detected content (png to jpg); it is kept when it already fits
        // (jpeg) or when no bytes are given (csv), and it is added from the claimed type when
        // missing.
        assertEquals("IMG_1.jpg", UploadNames.name("IMG_1.png", "image/png", jpeg))
        assertEquals("scan.jpeg", UploadNames.name("scan.jpeg", null, jpeg))
        assertEquals("bericht.jpg", UploadNames.name("bericht", "image/jpeg", null))
        assertEquals("daten.csv", UploadNames.name("daten.csv", "image/jpeg", null))
        // Slash and colon become underscores and trailing dots and spaces go; a name left empty
        // becomes Datei, and a reserved device name such as CON gets a leading underscore.
        assertEquals("a_b_c.txt", UploadNames.name("a/b:c.txt. ", null, null))
        assertEquals("Datei", UploadNames.name(" ... ", null, null))
        assertEquals("_CON.txt", UploadNames.name("CON.txt", "text/plain", null))
        // 204 characters are cut to 180.
        assertEquals(180, UploadNames.name("x".repeat(200) + ".txt", null, null).length)

        assertEquals("a.txt", UploadConflicts.availableName("a.txt", listOf("b.txt")))
        // foto.jpg and FOTO (2).jpg take the plain name and number 2 despite the different casing,
        // so Foto.JPG becomes Foto (3).JPG with its own casing.
        assertEquals("Foto (3).JPG", UploadConflicts.availableName("Foto.JPG", listOf("foto.jpg", "FOTO (2).jpg")))
        // A leading dot does not start an extension, and only the last dot splits one off.
        assertEquals(".bashrc (2)", UploadConflicts.availableName(".bashrc", listOf(".bashrc")))
        assertEquals("report.final (2).pdf", UploadConflicts.availableName("report.final.pdf", listOf("report.final.pdf")))
        val long = "y".repeat(176) + ".txt"
        // Adding (2) to a 180-character name still gives 180, so the stem is shortened to make
        // room.
        assertEquals(180, UploadConflicts.availableName(long, listOf(long)).length)
        assertThrows(IllegalStateException::class.java) {
            // With the plain name and every number from 2 to 999,999 taken, it throws instead of
            // returning a name.
            UploadConflicts.availableName("a", (listOf("a") + (2 until 1_000_000).map { "a ($it)" }))
        }

        val owner = server.account("owner")
        app.start().signIn(owner.email, owner.password)
        val api = JaltaRoApi(app.activity)
        val key = ModernAutoVaultStore(app.activity).load(owner.id)!!
        // 4 MiB is 4,194,304 bytes: an empty file and one of exactly that size take one chunk, one
        // byte more takes two.
        val mib = 4 * 1024 * 1024
        for ((size, chunks) in listOf(0 to 1, mib to 1, mib + 1 to 2)) {
            api.uploadFile(null, "block-$size.bin", null, ByteArray(size), key) { _, _ -> }
            assertEquals(chunks, api.listItems(null, key).single { it.name == "block-$size.bin" }.chunkCount)
        }
    }
}
