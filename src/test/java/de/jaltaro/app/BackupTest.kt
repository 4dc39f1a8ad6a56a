/*
 * Drives the phone backup under Robolectric, from the backup screen through the service and engine
 * to the files that reach the server, and checks the plain helpers behind it. Before each test a
 * server is installed through Host.install, and a temporary folder named Fotos gets three files of
 * four bytes each. signedInBackup signs in, walks the menus to BackupActivity and adds that folder
 * through the picker. backUp then starts a run, lets Device.startServices run the requested
 * service, and waits until the backup thread is gone before it reads the screen. The remaining
 * tests call BackupRules, BackupState, BackupConfig and BackupHttp directly, the last against a
 * local HttpServer.
 */
package de.jaltaro.app

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.os.Build
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import de.jaltaro.stub.Device
import de.jaltaro.stub.FolderProvider
import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The backup screen, the service, the engine and the periodic job. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * A JUnit rule, so it is set up around each test; every UI step goes through it.
     */
    @get:Rule val app = AppDriver()
    /**
     * TemporaryFolder deletes the Fotos folder, and everything written into it, after each test.
     */
    @get:Rule val temp = TemporaryFolder()
    private lateinit var server: StubServer
    private lateinit var folder: File
    /**
     * These are getters, so each access fetches the current application and the BackupConfig
     * preferences again.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val prefs get() = BackupConfig.prefs(context)

    @Before fun setUp() {
        server = Host.install()
        // The folder name matters: it reappears as the source name, in run texts such as
        // Fotos/a.txt, and as the last folder on the server.
        folder = temp.newFolder("Fotos")
        // Each text is four bytes, which is why the listing later shows 4 B for b.txt and c.txt.
        listOf("a.txt" to "eins", "b.txt" to "zwei", "c.txt" to "drei").forEach { (name, text) -> File(folder, name).writeText(text) }
    }

    /**
     * Flattens the view tree depth first, with each parent before its children; a view that is not
     * a ViewGroup yields only itself.
     */
    private fun Activity.views(view: View = window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The texts on the backup screen after its once-a-second refresh. */
    private fun Activity.shown(): String {
        // The main looper is paused under Robolectric, so advancing its clock by one second runs
        // the screen's pending refresh before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Only visible TextViews count, and they are joined with " | " so that assertions can
        // match a headline and the status line next to each other.
        return views().filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text }
    }

    private fun Activity.tap(text: String) {
        // Clicks the first visible text that contains the given piece, then lets the app settle;
        // it fails with NoSuchElementException when no text matches.
        views().filterIsInstance<TextView>().first { it.isShown && it.text.contains(text) }.performClick()
        app.idle()
    }

    /** Signs in and opens the backup screen from the account screen, with the folder added through the picker. */
    private fun signedInBackup(): ActivityController<BackupActivity> {
        val member = server.account("member")
        app.start().signIn(member.email, member.password)
        app.click("Menü öffnen")
        app.click("Konto und Server")
        app.click("Handy-Sicherung verwalten")
        // Robolectric only records the intent that the account screen starts, so
        // nextStartedActivity is built into a separate controller, and setup brings it to the
        // resumed state before the folder is added.
        return Robolectric.buildActivity(BackupActivity::class.java, shadowOf(app.activity).nextStartedActivity).setup().apply { get().addFolder() }
    }

    private fun BackupActivity.addFolder() {
        tap("＋ Ordner hinzufügen")
        // After the pick, a persisted URI permission for FolderProvider's authority is expected;
        // the first test checks for it.
        FolderProvider.pick(this, folder)
    }

    /** "Jetzt sichern"; Android starts the service; the run goes to its end. */
    private fun BackupActivity.backUp(ending: () -> Unit = {}): String {
        tap("Jetzt sichern")
        // Tapping only asks for the service, and the run starts once Device.startServices is
        // called, so ending runs while the run is under way.
        Device.startServices()
        ending()
        // The run is over when no thread with the backup thread's name is left; only then is the
        // screen read, after one more refresh.
        app.waitUntil("the end of the run") { Thread.getAllStackTraces().keys.none { it.name == "Dateihafen-Backup" } }
        return shown()
    }

    @Test
    fun theChosenFolderIsBackedUpIntoTheFilesOnlyChangesAgainAndUnreadableFilesAreListed() {
        val screen = signedInBackup()
        val backup = screen.get()
        // Exactly one persisted permission exists, and it points into FolderProvider.
        assertTrue(context.contentResolver.persistedUriPermissions.single().uri.toString().contains(FolderProvider.AUTHORITY))
        assertTrue(backup.backUp().contains("Alles gesichert | Fertig: 3 gesichert · 0 unverändert · 0 Fehler."))
        // A second run with no local change finds all three files unchanged.
        assertTrue(backup.backUp().contains("Fertig: 0 gesichert · 3 unverändert · 0 Fehler."))
        // "eins, neu" is 9 bytes, so only a.txt is saved again in the next run.
        File(folder, "a.txt").writeText("eins, neu")
        assertTrue(backup.backUp().contains("Fertig: 1 gesichert · 2 unverändert · 0 Fehler."))
        // A symbolic link to a file that does not exist cannot be read, which gives one error and
        // the partial headline while the other three files stay unchanged.
        Files.createSymbolicLink(File(folder, "d.txt").toPath(), File(folder, "fehlt").toPath())
        assertTrue(backup.backUp().contains("Sicherung unvollständig | Fertig: 0 gesichert · 3 unverändert · 1 Fehler."))
        backup.tap("Fehler ansehen")
        // The error list starts with the path relative to the chosen folder, Fotos/d.txt.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.startsWith("Fotos/d.txt\n"))
        backup.tap("Zurück zu Dateien")
        // The backup screen is taken down by hand before going back from the account screen to the
        // file list.
        screen.pause().stop().destroy()
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.click("Aktualisieren")
        // Runs are stored under Handy-Backup, then the device's manufacturer and model, then the
        // folder name.
        val path = listOf("Handy-Backup", Build.MANUFACTURER + " " + Build.MODEL, "Fotos")
        path.forEach { app.click(it) }
        // a.txt now holds 9 bytes, while b.txt and c.txt keep their original 4.
        listOf("a.txt, 9 B", "b.txt, 4 B", "c.txt, 4 B").forEach { app.waitFor(it) }
        val api = JaltaRoApi(context)
        val key = ModernAutoVaultStore(context).load(server.account("member").id)!!
        // Walks the same path by name from the root, where the parent is null, down to a.txt;
        // single fails if a name is missing or appears twice.
        val changed = (path + "a.txt").fold(null as CloudItem?) { parent, name -> api.listItems(parent?.id, key).single { it.name == name } }!!
        // One earlier version of 4 bytes, the first content of a.txt, is kept beside the current
        // file.
        assertEquals(listOf(4L), JaltaRoModernUi.modernFileVersions(api, changed.id).map { it.totalSize })
        app.click("b.txt")
        // Opening b.txt leaves a copy of its old text in the cache.
        app.waitUntil("the opened file") { File(app.activity.cacheDir, "open/b.txt").let { it.exists() && it.readText() == "zwei" } }
        File(folder, "b.txt").writeText("zwei, neu")
        // The engine runs directly here, without the service, so that b.txt is replaced on the
        // server while that cached copy exists.
        BackupEngineV3.run(context, null)
        app.click("Aktualisieren")
        app.waitFor("b.txt, 9 B")
        app.click("b.txt")
        // Opening the file again must show the new text, not the cached old one.
        app.waitUntil("the replaced file") { File(app.activity.cacheDir, "open/b.txt").readText() == "zwei, neu" }
    }

    @Test
    fun cancelDuringARunEndsItAsCancelled() {
        val backup = signedInBackup().get()
        // FolderProvider is handed a latch that is only counted down after cancel was tapped, so
        // the run is still at its first file when the cancel arrives.
        val gate = CountDownLatch(1).also { FolderProvider.gate = it }
        val shown = backup.backUp {
            app.waitUntil("the first file") { backup.shown().contains("Sichere Fotos/a.txt") }
            backup.tap("Laufende Sicherung abbrechen")
            gate.countDown()
        }
        // No file counts as saved when the run ends as cancelled.
        assertTrue(shown, shown.contains("Sicherung unterbrochen | Sicherung abgebrochen. Bereits gesicherte Dateien bleiben erhalten. | 0 gesichert"))
    }

    @Test
    fun theSettingsPlanThePeriodicJobAndJetztSichernWaitsForTheCharger() {
        // No sign-in is needed to plan the job, so the activity is built directly.
        val backup = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        assertTrue(jobs.allPendingJobs.isEmpty())
        backup.addFolder()
        // Adding the first folder plans one job with the defaults: every 60 minutes, unmetered
        // network only, no charger needed.
        jobs.allPendingJobs.single().let { assertEquals(listOf(60 * 60_000L, JobInfo.NETWORK_TYPE_UNMETERED, false), listOf(it.intervalMillis, it.networkType, it.isRequireCharging)) }
        // Switching the automatic backup off removes the job.
        backup.tap("Neue und geänderte Dateien regelmäßig sichern")
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertTrue(backup.shown().contains("Automatik ausgeschaltet"))
        // Spinner position 2 gives the 360 minutes checked below; Wi-Fi-only is then switched off
        // and charger-only on, all while the automatic backup is off.
        backup.views().filterIsInstance<Spinner>().single().setSelection(2)
        backup.tap("Nur WLAN")
        backup.tap("Nur am Ladekabel")
        // Switching the automatic backup back on plans exactly one job that carries all three new
        // settings.
        backup.tap("Neue und geänderte Dateien regelmäßig sichern")
        jobs.allPendingJobs.single().let { assertEquals(listOf(360 * 60_000L, JobInfo.NETWORK_TYPE_ANY, true), listOf(it.intervalMillis, it.networkType, it.isRequireCharging)) }
        // With charger-only set and no charger reported, the tap shows a waiting state and starts
        // no service.
        backup.tap("Jetzt sichern")
        assertTrue(backup.shown().contains("Sicherung wartet | Wartet auf Ladekabel."))
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun rulesSkipOnlyAnIdenticalNonEmptyCopyAndTakeOnlyTheExpectedBlock() {
        // Only the call with equal numbers, matching string pairs and non-null strings counts as
        // unchanged.
        assertTrue(BackupRules.unchanged(4, 4, 4, "s", "s", "t", "t"))
        // Each false case changes one thing: a zero first number, a differing second number, a
        // differing fifth or seventh argument, or nulls for the last pair.
        listOf(
            BackupRules.unchanged(0, 4, 4, "s", "s", "t", "t"), BackupRules.unchanged(4, 5, 4, "s", "s", "t", "t"),
            BackupRules.unchanged(4, 4, 4, "s", "x", "t", "t"), BackupRules.unchanged(4, 4, 4, "s", "s", null, null),
            BackupRules.unchanged(4, 4, 4, "s", "s", "t", "u"), BackupRules.exactBlock(2, 1),
        ).forEach { assertFalse(it) }
        // exactBlock accepts 2 against 2 and refuses 2 against 1.
        assertTrue(BackupRules.exactBlock(2, 2))
    }

    @Test
    fun theHeadlineFollowsThePhaseAndConstraintsNameTheFirstMissingCondition() {
        // Putting null for phase_v4 removes the key, which gives the default headline; cancelled
        // and interrupted share one headline.
        mapOf(null to "Deine Handy-Sicherung", "success" to "Alles gesichert", "partial" to "Sicherung unvollständig",
            "failed" to "Sicherung fehlgeschlagen", "cancelled" to "Sicherung unterbrochen", "interrupted" to "Sicherung unterbrochen",
            "waiting" to "Sicherung wartet").forEach { (phase, headline) ->
            prefs.edit().putString("phase_v4", phase).commit()
            assertEquals(headline, BackupState.headline(context))
        }
        assertNull(BackupState.constraints(context))
        // Charger-only without a charger names the charger as the missing condition.
        prefs.edit().putBoolean(BackupConfig.CHARGING_ONLY, true).commit()
        assertEquals("Wartet auf Ladekabel.", BackupState.constraints(context))
        Device.charging(true)
        assertNull(BackupState.constraints(context))
        // Once the device is charging, the network set by Device.network(true, true) still fails
        // the Wi-Fi-only default, so that condition is named next.
        Device.network(true, true)
        assertEquals("Wartet auf WLAN / ungemessene Verbindung.", BackupState.constraints(context))
        prefs.edit().putBoolean(BackupConfig.WIFI_ONLY, false).commit()
        assertNull(BackupState.constraints(context))
        // With Wi-Fi-only off, the state set by Device.network(false, false) is reported as a
        // missing internet connection.
        Device.network(false, false)
        assertEquals("Wartet auf Internetverbindung.", BackupState.constraints(context))
    }

    @Test
    fun olderSourceListsComeBackDisabledOnce() {
        // A list stored under the older sources_v2 key comes back as one source, switched off,
        // with a status asking the user to confirm the folders.
        prefs.edit().putString("sources_v2", JSONArray().put(JSONObject().put("uri", "content://a/tree/k").put("name", "Kamera")).toString()).commit()
        assertEquals(listOf("Kamera" to false), BackupConfig.load(context).map { it.name to it.enabled })
        assertEquals("Bitte bestätige deine Sicherungsordner mit den neuen Haken.", prefs.getString(BackupConfig.STATUS, ""))
        val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, folder.absolutePath).toString()
        // Only the older single tree key is left; its documentId becomes the folder path and its
        // name the last path segment, Fotos, again switched off.
        prefs.edit().clear().putString("tree", tree).commit()
        assertEquals(listOf(listOf(tree, folder.absolutePath, "Fotos", false)), BackupConfig.load(context).map { listOf(it.uri, it.documentId, it.name, it.enabled) })
        assertEquals("Bitte bestätige deinen bisherigen Sicherungsordner erneut.", prefs.getString(BackupConfig.STATUS, ""))
        // With the status removed, loading again keeps the source off and writes no new status, so
        // the migration happens only once.
        prefs.edit().remove(BackupConfig.STATUS).commit()
        assertFalse(BackupConfig.load(context).single().enabled)
        assertNull(prefs.getString(BackupConfig.STATUS, null))
    }

    @Test
    fun httpRetriesReadsAndBlocksOnPassingTroubleAndSaysWhatEndsTheRun() {
        // GET on 503 and PUT on 429 may be retried; POST on 503 and GET on 404 are not.
        assertEquals(listOf(true, true, false, false), listOf(BackupHttp.retryable("GET", 503), BackupHttp.retryable("PUT", 429), BackupHttp.retryable("POST", 503), BackupHttp.retryable("GET", 404)))
        // Of these statuses, 404 and 413 fail only the single transfer; the others end the whole
        // run.
        assertEquals(listOf(401, 403, 429, 507, 500, 503), listOf(401, 403, 404, 413, 429, 507, 500, 503).filter { BackupHttp.Failure(it).stopRun() })
        assertEquals("Nicht genügend Speicherplatz auf dem Server.", BackupHttp.message(507))
        assertEquals("Server vorübergehend nicht erreichbar (502).", BackupHttp.message(502))
        assertEquals("Übertragung abgelehnt (404).", BackupHttp.message(404))
        val answers = mutableListOf<Int>()
        // Port 0 picks a free port; each request takes the next status from answers and sends the
        // two-byte body ok.
        val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(answers.removeAt(0), 2); exchange.responseBody.use { it.write("ok".toByteArray()) } }
            start()
        }
        // Returns the body or the failed status, plus how many queued statuses were left unused,
        // which shows how many attempts were made.
        fun call(method: String, vararg statuses: Int): Any {
            answers.clear(); answers.addAll(statuses.toList())
            val result = runCatching { String(BackupHttp.requestTo(URL("http://127.0.0.1:${local.address.port}/x"), "c", method, null, false, 1)) }
            return listOf(result.getOrElse { (it as BackupHttp.Failure).status }, answers.size)
        }
        try {
            // 503 and 502 are retried and the third attempt succeeds, which uses all three
            // answers.
            assertEquals(listOf("ok", 0), call("GET", 503, 502, 200))
            // Three 503s in a row end in the failure, so a GET gets at most three attempts here.
            assertEquals(listOf(503, 0), call("GET", 503, 503, 503))
            // POST stops at the first 503 and leaves the 200 unused; PUT stops at 404 the same
            // way.
            assertEquals(listOf(503, 1), call("POST", 503, 200))
            assertEquals(listOf(404, 1), call("PUT", 404, 200))
        } finally { local.stop(0) }
    }
}
