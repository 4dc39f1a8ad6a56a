/*
 * Drives the file list through AppDriver against a server installed for each test, covering folder
 * creation and navigation, search, favourites, the folder name checks, and trash with undo. The UI
 * tests sign in with different accounts and wait for status texts. Favourites are set on the
 * server directly through Remote and StubServer. The last two tests call FileNameRules and
 * DirectoryLoadGuard without any UI.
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

/** Browse, favourites, search, refresh, new folder, trash and undo. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer

    @Before fun server() { server = Host.install() }

    @Test
    fun foldersAreCreatedOpenedAndLeftAndTheFavouritesAndSearchNarrowTheList() {
        val admin = server.account("admin")
        app.start().signIn(admin.email, admin.password)
        app.newFolder("Reisen")
        app.waitFor("Ordner „Reisen“ erstellt.")
        app.newFolder("Rechnungen")
        // The counter shows the entries of the current folder: two at the root, and none inside
        // Reisen until Berlin is added.
        app.waitFor("2 Einträge")
        app.click("Reisen")
        app.waitFor("0 Einträge")
        app.newFolder("Berlin")
        app.waitFor("1 Einträge")
        app.click("↑ Nach oben")
        app.waitFor("2 Einträge")
        // Lower-case rech still matches Rechnungen and hides Reisen.
        app.type("Suchen", "rech")
        app.waitUntil("search") { app.has("Rechnungen") && !app.has("Reisen") }

        // The first root item in the server's list is marked as a favourite outside the app.
        val folders = Remote(admin.email, admin.password).call("GET", "/api/v1/items").getJSONArray("items")
        server.markFavorite(folders.getJSONObject(0).getString("id"))
        app.click("Favoriten")
        app.waitFor("1 Einträge")
        // No new folder can be created in the favourites view.
        assertFalse(app.isEnabled("Neuer Ordner"))
    }

    @Test
    fun theFolderRulesAndTheDuplicateCheckReachTheDialog() {
        val owner = server.account("owner")
        app.start().signIn(owner.email, owner.password)
        app.newFolder("Projekte")
        app.waitFor("Ordner „Projekte“ erstellt.")
        // CON is refused as a reserved name with the general message, unlike a:b, which gets the
        // message about a bad character.
        app.newFolder("CON")
        app.waitFor("Bitte einen anderen Ordnernamen verwenden.")
        app.type("Ordnername", "a:b")
        app.click("Erstellen")
        app.waitFor("Der Ordnername enthält ein nicht erlaubtes Zeichen.")
        // PROJEKTE collides with Projekte, so the duplicate check ignores case.
        app.type("Ordnername", "PROJEKTE")
        app.click("Erstellen")
        app.waitFor("Dieser Name ist in diesem Ordner bereits vorhanden.")
    }

    @Test
    fun trashMovesAnItemAwayAndUndoBringsItBack() {
        val member = server.account("member")
        app.start().signIn(member.email, member.password)
        app.newFolder("Alt")
        app.waitFor("1 Einträge")
        app.click("Alt Aktionen")
        app.click("In den Papierkorb")
        app.click("In den Papierkorb verschieben")
        // Undo right after the move keeps the folder, so a refresh still shows one entry.
        app.click("Rückgängig")
        app.waitUntil("the undo") { !app.has("In den Papierkorb verschoben") }
        app.click("Aktualisieren")
        app.waitFor("1 Einträge")
        app.click("Alt Aktionen")
        app.click("In den Papierkorb")
        app.click("In den Papierkorb verschieben")
        // Without undo, the move stays once the list is refreshed.
        app.waitFor("Rückgängig")
        app.click("Aktualisieren")
        app.waitFor("0 Einträge")
    }

    @Test
    fun folderNameRules() {
        // Surrounding spaces are trimmed away.
        assertEquals("Fotos", FileNameRules.folder("  Fotos "))
        // Refused: empty or dot-only names, a name ending in a dot, a name starting with a dot,
        // the listed reserved device names with or without an extension, and 181 characters.
        for (bad in listOf("", " ", ".", "..", "Ende.", ".dateihafen-x", "com1.txt", "Lpt9", "x".repeat(181))) {
            assertThrows(bad, IllegalArgumentException::class.java) { FileNameRules.folder(bad) }
        }
        // Slashes, the asterisk, the question mark, the pipe and control characters all give the
        // same message.
        for (bad in listOf("a/b", "a\\b", "a*b", "a?b", "a|b", "a\u0001b")) {
            val error = assertThrows(IllegalArgumentException::class.java) { FileNameRules.folder(bad) }
            assertEquals("Der Ordnername enthält ein nicht erlaubtes Zeichen.", error.message)
        }
        // 180 characters are still allowed.
        assertTrue(FileNameRules.folder("x".repeat(180)).length == 180)
    }

    /** FileOperations passes the captured and current key, cookie, folder and view in this order. */
    @Test
    fun onlyTheNewestListingForTheSameKeyCookieFolderAndViewIsShown() {
        // begin hands out one ticket per load; only the latest ticket passes, and only while each
        // captured value equals its current one.
        val guard = DirectoryLoadGuard()
        val key = Any()
        val older = guard.begin()
        val newest = guard.begin()
        assertFalse(guard.accepts(older, key, key, "sid=a", "sid=a", null, null, "active", "active"))
        assertTrue(guard.accepts(newest, key, key, "sid=a", "sid=a", null, null, "active", "active"))
        // A different key, a cookie gone to null, a changed folder or a changed view each cause
        // the newest listing to be refused.
        assertFalse(guard.accepts(newest, key, Any(), "sid=a", "sid=a", null, null, "active", "active"))
        assertFalse(guard.accepts(newest, key, key, "sid=a", null, null, null, "active", "active"))
        assertFalse(guard.accepts(newest, key, key, "sid=a", "sid=a", null, "folder", "active", "active"))
        assertFalse(guard.accepts(newest, key, key, "sid=a", "sid=a", null, null, "active", "favorites"))
    }
}
