/*
 * Tests the app update path against an update feed published on the StubServer. The first test
 * goes through the screens in order. A check finds nothing new, and a newer build is then offered.
 * Its download first sends the user to the unknown-sources setting, and a PackageInstaller session
 * starts once that is granted. A success toast follows the installer's status broadcast. The
 * second test calls AppUpdateManager directly with one faulty feed after another and requires each
 * to fail with its own message and leave no file in the updates folder.
 */
package de.jaltaro.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import de.jaltaro.stub.Host
import de.jaltaro.stub.StubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Check the update feed, download and verify the APK, start the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val app = AppDriver()
    private lateinit var server: StubServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val url = "https://updates.example/android/dateihafen-2026111501.apk"

    /**
     * Prebuilt APKs: the app itself, one with another package name and one with another signer.
     */
    private fun apk(name: String) = File("target/update/$name.apk").readBytes()

    @Before fun server() {
        server = Host.install()
        // Each test starts with build 2026110104 and an empty APK on the feed; the UI test's first
        // check reports the app as current.
        server.publishUpdate(2026110104, "0.9.12", "https://updates.example/android/dateihafen-2026110104.apk", ByteArray(0))
    }

    @Test
    fun theCheckOffersANewerVersionWhoseDownloadWaitsForTheInstallSettingAndReachesTheInstaller() {
        val owner = server.account("owner")
        val app = app.start().signIn(owner.email, owner.password)
        app.click("Menü öffnen")
        app.click("App-Update")
        app.click("Nach Update suchen")
        app.waitFor("Dateihafen ist aktuell.")
        server.publishUpdate(2026111501, "0.9.13", url, apk("dateihafen"))
        app.click("Nach Update suchen")
        app.waitFor("Version 0.9.13 · Build 2026111501")
        // Without the install permission the download must first open the unknown-sources setting,
        // and no install session may exist yet.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        app.click("Download starten und prüfen")
        app.waitUntil("the install setting") { shadowOf(app.activity).peekNextStartedActivityForResult() != null }
        val setting = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Grants the permission first, then answers the settings screen as returning from it
        // would.
        shadowOf(app.activity).receiveResult(setting, Activity.RESULT_OK, null)
        app.waitFor("Installation wurde gestartet.")
        assertEquals("de.jaltaro.app", context.packageManager.packageInstaller.allSessions.single().appPackageName)
        // Robolectric's commit sends the session's status intent bare; the installer's answer is simulated on it.
        val status = shadowOf(context).broadcastIntents.last { it.component?.className == UpdateInstallReceiver::class.java.name }
        // Answers on a copy of that intent with STATUS_SUCCESS.
        context.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        app.idle()
        assertEquals("Dateihafen wurde aktualisiert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun eachFailedCheckStopsWithItsMessageAndLeavesNoFile() {
        val good = apk("dateihafen")
        // Each case changes one thing against the good build 2026111501: a feed checksum that
        // doesn't match, the APK cut to 499,999 bytes, a foreign package or signer, a feed build
        // one higher than the APK's, or an APK address on another host.
        val cases = listOf(
            { server.publishUpdate(2026111501, "0.9.13", url, good); server.publishFeed("""{"versionCode":2026111501,"versionName":"0.9.13","apkUrl":"$url","sha256":"${"0".repeat(64)}"}""") }
                to "Die APK-Prüfsumme stimmt nicht",
            { server.publishUpdate(2026111501, "0.9.13", url, good.copyOf(499_999)) } to "Die geladene APK ist ungewöhnlich klein",
            { server.publishUpdate(2026111501, "0.9.13", url, apk("other-package")) } to "Die APK gehört nicht zu Dateihafen",
            { server.publishUpdate(2026111501, "0.9.13", url, apk("other-signer")) } to "Die APK wurde nicht mit dem Dateihafen-Schlüssel signiert",
            { server.publishUpdate(2026111502, "0.9.13", url, good) } to "APK und Versionsinformation passen nicht zusammen",
            { server.publishUpdate(2026111501, "0.9.13", "https://updates.example.net/android/dateihafen.apk", good) } to "Ungültige Update-Adresse",
        )
        val folder = File(context.getExternalFilesDir(null), "updates")
        for ((publish, message) in cases) {
            publish()
            // runCatching turns a thrown failure into its message; a download that succeeds gives
            // a null message and fails the assertion.
            val failure = runCatching { AppUpdateManager.download(context, AppUpdateManager.fetchUpdateInfo()) {} }.exceptionOrNull()
            assertEquals(message, failure?.message)
            // listFiles gives null when the folder is missing, which orEmpty counts as empty.
            assertTrue(folder.listFiles().orEmpty().isEmpty())
        }
        server.publishUpdate(2026111501, "0.9.13", url, good)
        // After all failures the good build still downloads, and the returned file holds exactly
        // its bytes.
        assertTrue(AppUpdateManager.download(context, AppUpdateManager.fetchUpdateInfo()) {}.readBytes().contentEquals(good))
    }
}
