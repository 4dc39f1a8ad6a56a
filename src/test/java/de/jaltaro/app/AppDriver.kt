package de.jaltaro.app

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives MainActivity like a user: reads the texts on screen, clicks, types and waits. As a rule
 * it destroys what it started, so no pending frame of one test stalls the next.
 */
class AppDriver : TestRule {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val started = mutableListOf<ActivityController<MainActivity>>()
    private var crash: Throwable? = null

    fun start(intent: Intent? = null): AppDriver {
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crash = error }
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started += controller
        idle()
        return this
    }

    /**
     * Ends the running activity the way leaving the app does, and lets late background answers
     * reach the main thread before Robolectric clears its queue.
     */
    fun close() {
        started.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        repeat(50) {
            idle()
            Thread.sleep(30)
        }
    }

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { close() }
    }

    /** Runs what is due on the main thread, then lays out what changed, as a frame would. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + 20
        var tasks = 0
        while (tasks++ < 2000) {
            val next = looper.nextScheduledTaskTime
            if (next == Duration.ZERO || next.toMillis() > end) break
            looper.runOneTask()
        }
        crash?.let { crash = null; throw AssertionError("The app crashed", it) }
        if (SystemClock.uptimeMillis() < end) SystemClock.setCurrentTimeMillis(end)
        windows().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    private fun roots(view: View): List<RootForTest> =
        (if (view is RootForTest) listOf(view) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { roots(view.getChildAt(it)) } else emptyList())

    /** Every window of the app, dialogs included, newest last. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    fun nodes(merged: Boolean = true): List<SemanticsNode> =
        windows().flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(merged) }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes(false).flatMap { it.words() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    fun waitUntil(what: String, seconds: Long = 30, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (System.nanoTime() < end) {
            idle()
            if (condition()) return
            Thread.sleep(15)
        }
        throw AssertionError("Timed out waiting for $what; the screen shows: ${texts()}")
    }

    /** Waits until the text shows, scrolling the lists down and, at their end, back up. */
    fun waitFor(text: String, seconds: Long = 30) {
        var step = 0
        waitUntil("\"$text\"", seconds) {
            has(text) || run {
                val down = (step++ / 20) % 2 == 0
                nodes().filter { it.config.contains(SemanticsActions.ScrollBy) }
                    .forEach { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, if (down) 300f else -300f) }
                false
            }
        }
    }

    /** The newest node showing the text (exactly, else in part) that offers the action, enabled first. */
    private fun nodeOrNull(text: String, action: SemanticsPropertyKey<*>): SemanticsNode? {
        val offering = nodes().filter { it.config.contains(action) }
        val matches = offering.filter { node -> node.words().any { it == text } }.ifEmpty { offering.filter { node -> node.words().any { it.contains(text) } } }
        return matches.lastOrNull { !it.config.contains(SemanticsProperties.Disabled) } ?: matches.lastOrNull()
    }

    private fun node(text: String, action: SemanticsPropertyKey<*>): SemanticsNode {
        waitFor(text)
        waitUntil("\"$text\" to act on") { nodeOrNull(text, action) != null }
        return nodeOrNull(text, action)!!
    }

    fun click(text: String) {
        val target = node(text, SemanticsActions.OnClick)
        if (target.config.contains(SemanticsProperties.Disabled)) throw AssertionError("\"$text\" is disabled")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Clicks the first "text" that comes after "anchor" on screen, e.g. a button of one list row. */
    fun clickAfter(anchor: String, text: String) {
        waitFor(anchor)
        val all = nodes()
        val start = all.indexOfFirst { node -> node.words().any { it.contains(anchor) } }
        val target = all.drop(start).first { node -> node.words().any { it == text } && node.config.contains(SemanticsActions.OnClick) }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun isEnabled(text: String): Boolean = !node(text, SemanticsActions.OnClick).config.contains(SemanticsProperties.Disabled)

    /** Types into the text field whose label is [label]. */
    fun type(label: String, value: String) {
        node(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}

/** Logs in with the account's e-mail and password and waits for the vault screen. */
fun AppDriver.logIn(email: String, password: String): AppDriver {
    waitFor("Willkommen zur Dateihafen-Beta")
    type("E-Mail", email)
    type("Passwort", password)
    click("Anmelden")
    return this
}

/** Logs in and unlocks the vault with the same password, then waits for the file list. */
fun AppDriver.signIn(email: String, password: String): AppDriver {
    logIn(email, password)
    waitFor("Entsperre deine verschlüsselten Dateien")
    type("Passwort", password)
    click("Dateien öffnen")
    waitFor("Einträge · aktualisiert")
    return this
}

/** Asks for a new folder in the open folder; the caller waits for what it expects. */
fun AppDriver.newFolder(name: String) {
    click("Neuer Ordner")
    type("Ordnername", name)
    click("Erstellen")
}

/** Waits until the signed-in account's sharing identity exists, which unlocking makes. */
fun AppDriver.waitForSharingIdentity(): AppDriver {
    waitUntil("the sharing identity") { JaltaRoApi(activity).getSharingIdentity().publicKey != null }
    return this
}

/** Opens a screen from the drawer. */
fun AppDriver.open(entry: String): AppDriver {
    click("Menü öffnen")
    click(entry)
    return this
}

fun AppDriver.logOut(): AppDriver {
    open("Konto und Server")
    click("Abmelden")
    waitFor("Willkommen zur Dateihafen-Beta")
    return this
}

/**
 * Puts a file into the signed-in account's folder the way the app uploads, with the key the app
 * keeps; the caller refreshes the list.
 */
fun AppDriver.putFile(folder: String?, name: String, bytes: ByteArray) {
    val api = JaltaRoApi(activity)
    val key = ModernAutoVaultStore(activity).load(api.me().user.id)!!
    val parent = folder?.let { wanted -> api.listItems(null, key).first { it.name == wanted }.id }
    api.uploadFile(parent, name, java.net.URLConnection.guessContentTypeFromName(name), bytes, key) { _, _ -> }
}
