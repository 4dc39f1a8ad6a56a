/*
 * Keeps one process-wide binding between a file screen's Compose state holders and an API object
 * reached through reflection, and uses it to list folders, create folders and carry a picker
 * upload across screen changes. bind, load and onUploadResult reuse the current Binding while its
 * holders are the same objects, and otherwise replace it. chooseUpload snapshots folder, view, key
 * and cookie into a Target and a Selection before the picker opens. onUploadResult waits for
 * unlock, rechecks login and owner, restores that folder and passes the URIs on, and
 * completeUpload clears the snapshot and refreshes. refresh lists items on the IO dispatcher and
 * applies the result only if the binding is still current and its guard accepts the revision.
 */
package de.jaltaro.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** Shared file context: the current folder binding and a pending upload selection. */
internal object FileOperations {
    /**
     * The single binding every method reads; the code here only replaces it and never resets it to
     * null, so after the first bind or load it stays set.
     */
    private var current: Binding? = null
    /**
     * Held weakly so the Activity can be collected; foreground then reports false.
     */
    private var host: WeakReference<Activity>? = null
    /**
     * Pending picker selection, set by prepareUpload and cleared on every failure path, on an
     * empty result and by completeUpload.
     */
    private var selection: Selection? = null

    /**
     * Reuse is decided by object identity of these holders, not by their values.
     */
    class Binding(
        val scope: CoroutineScope,
        val api: Any,
        val items: MutableList<Any>,
        val breadcrumbs: MutableList<Any>,
        val busy: MutableState<Any?>,
        val error: MutableState<Any?>,
        val notice: MutableState<Any?>,
        val session: MutableState<Any?>,
        val master: MutableState<Any?>,
        val parent: MutableState<Any?>,
        val title: MutableState<Any?>,
        val view: MutableState<Any?>,
        val screen: MutableState<Any?>,
    ) {
        val guard = DirectoryLoadGuard()
        /**
         * Status line text shown with the list; refresh writes progress, the count and time, or a
         * failure message.
         */
        val listStatus = mutableStateOf("")
        /**
         * Set when a refresh starts; cleared by the finally block of an accepted load, or after a
         * 401.
         */
        var loading = false
        /**
         * While this is set, refresh leaves busy on, and load refuses navigation to another parent
         * when busy.
         */
        var upload: Target? = null
        /**
         * Refreshed on every bind and load; refresh calls clear on it after a 401.
         */
        var autoVault: Any? = null
    }

    /**
     * owner is the user id at preparation time; received blocks a second delivery and shared
     * records the toShare flag.
     */
    private class Selection(
        val target: Target,
        val owner: String,
        var received: Boolean = false,
        var shared: Boolean = false,
    )

    /**
     * key is compared by identity in valid, so an equal but new key object counts as a change.
     */
    class Target(
        val binding: Binding,
        val parent: String?,
        val title: String,
        val view: String,
        val breadcrumbs: List<Any>,
        val key: SecretKeySpec,
        val cookie: String,
    )

    /**
     * Returns a copy, so a caller iterating it is unaffected by refresh's later clear and addAll.
     */
    fun displayedItems(binding: Binding?, fallback: List<Any>): List<Any> =
        (binding?.items ?: fallback).toList()

    /**
     * Unlike bind, scope and breadcrumbs are not compared, so load can reuse a binding that bind
     * would replace.
     */
    private fun matches(
        b: Binding, api: Any,
        master: MutableState<Any?>,
        items: MutableList<Any>,
        parent: MutableState<Any?>,
        session: MutableState<Any?>,
        busy: MutableState<Any?>,
    ) = b.api === api && b.master === master && b.items === items &&
        b.parent === parent && b.session === session && b.busy === busy

    @JvmStatic fun bind(
        scope: CoroutineScope,
        api: Any,
        items: MutableList<Any>,
        breadcrumbs: MutableList<Any>,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        notice: MutableState<Any?>,
        session: MutableState<Any?>,
        master: MutableState<Any?>,
        parent: MutableState<Any?>,
        title: MutableState<Any?>,
        view: MutableState<Any?>,
        screen: MutableState<Any?>,
        autoVault: Any,
    ) {
        val existing = current
        // error, notice, title, view and screen are not compared; if only those change, the old
        // binding and its old holders stay in use.
        if (existing == null || existing.scope !== scope || existing.api !== api ||
            existing.items !== items || existing.session !== session ||
            existing.master !== master || existing.parent !== parent ||
            existing.busy !== busy || existing.breadcrumbs !== breadcrumbs
        ) {
            val binding = Binding(
                scope, api, items, breadcrumbs, busy, error, notice,
                session, master, parent, title, view, screen,
            )
            // A pending upload carries over only for the same api and master holder, with the same
            // key object still held and an unchanged cookie; a failing cookie read counts as a
            // mismatch.
            val pending = existing?.upload
            if (existing != null && pending != null &&
                existing.api === api && existing.master === master &&
                master.value === pending.key &&
                try { cookie(api) == pending.cookie } catch (_: Throwable) { false }
            ) {
                // Rebuilt to point at the new binding, because valid requires current ===
                // t.binding.
                binding.upload = Target(
                    binding, pending.parent, pending.title, pending.view,
                    pending.breadcrumbs, pending.key, pending.cookie,
                )
            }
            current = binding
        }
        // Runs whether or not the binding was replaced; current is non-null here as it was either
        // kept or just assigned.
        current!!.autoVault = autoVault
    }

    /** Invokes the single public method with this name and argument count, unwrapping its exception. */
    internal fun call(owner: Any, name: String, vararg args: Any?): Any? = try {
        // single throws when no method or more than one method has this name and argument count.
        owner.javaClass.methods
            .single { it.name == name && it.parameterTypes.size == args.size }
            .invoke(owner, *args)
    } catch (e: InvocationTargetException) {
        // Rethrows the method's own exception so callers and friendly see the real cause.
        throw e.targetException
    }

    /** Reads the session cookie from the API's private session store. */
    internal fun cookie(api: Any): String {
        // getDeclaredField looks only at the api's exact class, not its superclasses.
        val field = api.javaClass.getDeclaredField("sessionStore")
        field.isAccessible = true
        val store = field.get(api) ?: error("Anmeldung nicht verfügbar.")
        // A non-string or blank cookie ends in an IllegalStateException whose message friendly
        // shows.
        return (call(store, "loadCookie") as? String)?.takeIf { it.isNotBlank() }
            ?: error("Bitte erneut anmelden.")
    }

    /**
     * Returns the binding only while unlocked and owned by this user; any failure reading either
     * owner yields null.
     */
    fun binding(user: Any): Binding? {
        val b = current ?: return null
        if (b.master.value != null &&
            runCatching { owner(b) == sessionOwner(user) }.getOrDefault(false)
        ) return b
        return null
    }

    @JvmStatic fun chooseUpload(
        launcher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    ) {
        // Without a binding, or while busy, the tap is ignored silently.
        val b = current ?: return
        if (b.busy.value == true) return
        try {
            // Prepared before launching so the selection exists when the picker result arrives; if
            // owner lookup throws after upload is set, the catch below clears it.
            prepareUpload()
            launcher.launch(arrayOf("*/*"))
        } catch (t: Exception) {
            b.upload = null
            selection = null
            b.error.value = friendly(t)
        }
    }

    fun installContext(context: Context) {
        var base: Context? = context
        // Unwraps ContextWrapper layers until an Activity; if none is found, host keeps its
        // previous value.
        while (base != null && base !is Activity && base is ContextWrapper) base = base.baseContext
        (base as? Activity)?.let { host = WeakReference(it) }
    }

    fun foreground(): Boolean {
        val activity = host?.get() ?: return false
        return activity.hasWindowFocus()
    }

    /**
     * Throws while locked (master not a SecretKeySpec) or without a cookie; title and view fall
     * back to defaults and breadcrumbs are copied.
     */
    private fun capture(b: Binding): Target {
        val key = b.master.value as? SecretKeySpec ?: error("Bitte die Dateien entsperren.")
        return Target(
            binding = b,
            parent = b.parent.value as? String,
            title = b.title.value as? String ?: "Meine Dateien",
            view = b.view.value as? String ?: "active",
            breadcrumbs = b.breadcrumbs.toList(),
            key = key,
            cookie = cookie(b.api),
        )
    }

    fun prepareUpload() {
        val b = current ?: error("Bitte zuerst einen Dateiordner öffnen.")
        val target = capture(b)
        b.upload = target
        selection = Selection(target, owner(b))
    }

    /**
     * cookie may throw here, so callers invoke this inside try blocks.
     */
    internal fun valid(t: Target) = current === t.binding &&
        t.binding.master.value === t.key && cookie(t.binding.api) == t.cookie

    private fun owner(b: Binding) = sessionOwner(b.session.value ?: error("Bitte erneut anmelden."))

    private fun sessionOwner(session: Any): String {
        // A null user fails at !!, and a non-string id fails the cast.
        val user = call(session, "getUser")!!
        return call(user, "getId") as String
    }

    private fun restore(t: Target) {
        t.binding.parent.value = t.parent
        t.binding.title.value = t.title
        t.binding.view.value = t.view
        // Skips the clear and refill when the content already matches.
        if (t.binding.breadcrumbs.toList() != t.breadcrumbs) {
            t.binding.breadcrumbs.clear()
            t.binding.breadcrumbs.addAll(t.breadcrumbs)
        }
    }

    fun friendly(failure: Throwable): String {
        var current = failure
        // Unwraps nested reflection wrappers, e.g. two InvocationTargetExceptions around an
        // IllegalStateException with message x yield x; a null target stops at the wrapper.
        while (current is InvocationTargetException) current = current.targetException ?: break
        return current.message?.takeIf { it.isNotBlank() }
            ?: "Vorgang fehlgeschlagen. Bitte erneut versuchen."
    }

    @JvmStatic fun onUploadResult(
        scope: CoroutineScope,
        master: MutableState<Any?>,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        notice: MutableState<Any?>,
        transfer: MutableState<Any?>,
        activity: Any,
        api: Any,
        toShare: MutableState<Any?>,
        openedShare: MutableState<Any?>,
        parent: MutableState<Any?>,
        identity: MutableState<Any?>,
        view: MutableState<Any?>,
        title: MutableState<Any?>,
        items: MutableList<Any>,
        screen: MutableState<Any?>,
        autoVault: Any,
        session: MutableState<Any?>,
        uris: List<Any>,
    ) {
        val pending = selection
        // With no selection, an empty result (picker cancelled) is silent, and only real files
        // produce the hint.
        if (pending == null) {
            if (uris.isNotEmpty()) {
                error.value = "Bitte den Zielordner öffnen und die Dateien erneut auswählen."
            }
            return
        }
        // A second delivery for the same selection is dropped.
        if (pending.received) return
        pending.received = true
        pending.shared = toShare.value == true
        scope.launch {
            try {
                // Polls every 100 ms for up to 60 s, so at most about 600 checks, until unlocked
                // and not busy.
                withTimeout(60_000) {
                    while (master.value == null || busy.value == true) delay(100)
                }
                val b = current
                // The current binding must still use the same api and master holder passed in
                // here.
                if (b == null || b.api !== api || b.master !== master) {
                    throw IllegalStateException("Ansicht geändert. Bitte erneut auswählen.")
                }
                // Holders changed since capture, so a new binding is made with the captured
                // breadcrumbs and becomes current.
                val b2 = if (matches(b, api, master, items, parent, session, busy)) b else {
                    Binding(
                        scope, api, items, pending.target.breadcrumbs.toMutableList(), busy,
                        error, notice, session, master, parent, title, view, screen,
                    ).also {
                        it.autoVault = autoVault
                        current = it
                    }
                }
                // Refused if the cookie or the user id differs from what was captured when the
                // picker opened.
                if (cookie(api) != pending.target.cookie || owner(b2) != pending.owner) {
                    throw IllegalStateException("Anmeldung geändert. Bitte die Dateien erneut auswählen.")
                }
                // Uses the key object now in master, so valid compares against the key actually
                // present.
                val t = Target(
                    b2, pending.target.parent, pending.target.title, pending.target.view,
                    pending.target.breadcrumbs, master.value as SecretKeySpec,
                    pending.target.cookie,
                )
                b2.upload = t
                restore(t)
                // An empty list means nothing was chosen: clear the upload and just refresh.
                if (uris.isEmpty()) {
                    selection = null
                    b2.upload = null
                    refresh(b2)
                    return@launch
                }
                // Hands all arguments to the static method named LegacyUploadResult, found by
                // reflection; selection stays set so completeUpload can still read shared.
                Class.forName("de.jaltaro.app.JaltaRoModernUi").methods
                    .single { it.name == "LegacyUploadResult" }
                    .invoke(
                        null,
                        scope, master, busy, error, notice, transfer, activity, api,
                        toShare, openedShare, parent, identity, view, title, items,
                        screen, autoVault, session, uris,
                    )
            } catch (_: TimeoutCancellationException) {
                // TimeoutCancellationException is a subtype of CancellationException, so this
                // clause must come before the next one.
                selection = null
                current?.upload = null
                error.value = "Anmeldung noch nicht bereit. Bitte die Dateien erneut auswählen."
            } catch (t: CancellationException) {
                // Other cancellations clear state and are rethrown so the coroutine still ends as
                // cancelled.
                selection = null
                current?.upload = null
                throw t
            } catch (t: Exception) {
                selection = null
                current?.upload = null
                error.value = friendly(t)
            }
        }
    }

    @JvmStatic fun completeUpload() {
        val b = current ?: return
        val pending = b.upload ?: return
        // shared is read before selection is cleared; an invalid target is then dropped without
        // restoring, and shared uploads skip the refresh.
        val shared = selection?.shared == true
        selection = null
        b.upload = null
        try {
            if (!valid(pending)) return
            restore(pending)
            if (!shared) refresh(b)
        } catch (t: Exception) {
            b.error.value = friendly(t)
        }
    }

    @JvmStatic fun load(
        scope: CoroutineScope,
        view: MutableState<Any?>,
        title: MutableState<Any?>,
        master: MutableState<Any?>,
        busy: MutableState<Any?>,
        error: MutableState<Any?>,
        notice: MutableState<Any?>,
        api: Any,
        items: MutableList<Any>,
        parent: MutableState<Any?>,
        screen: MutableState<Any?>,
        autoVault: Any,
        session: MutableState<Any?>,
        requestedParent: String?,
        requestedView: String,
        requestedTitle: String,
    ) {
        // A binding created here starts with an empty breadcrumb list.
        val b = current?.takeIf {
            matches(it, api, master, items, parent, session, busy)
        } ?: Binding(
            scope, api, items, mutableListOf(), busy, error, notice, session,
            master, parent, title, view, screen,
        ).also { current = it }
        b.autoVault = autoVault
        b.upload?.let {
            // During a busy upload, a request for a different parent is rejected and the captured
            // folder is restored; the same parent proceeds.
            if (busy.value == true && requestedParent != it.parent) {
                restore(it)
                return
            }
        }
        parent.value = requestedParent
        view.value = requestedView
        title.value = requestedTitle
        // visible makes refresh set busy, report errors and switch to the FILES screen.
        refresh(b, true)
    }

    @Suppress("UNCHECKED_CAST")
    fun refresh(b: Binding, visible: Boolean = false) {
        // A locked vault or missing cookie is reported only for visible loads.
        val target = try { capture(b) } catch (t: Exception) {
            if (visible) b.error.value = friendly(t)
            return
        }
        // The revision and the captured key, cookie, parent and view are later passed to
        // guard.accepts with the current values before anything is applied.
        val revision = b.guard.begin()
        b.loading = true
        b.listStatus.value = "Dateiliste wird aktualisiert …"
        if (visible) { b.busy.value = true; b.error.value = "" }

        b.scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    check(valid(target)) { "Anmeldung geändert. Bitte erneut öffnen." }
                    call(b.api, "listItems", target.parent, target.key, target.view) as List<Any>
                }
                // A result for a binding that was replaced meanwhile is discarded.
                if (current !== b) return@launch
                if (b.guard.accepts(
                        revision, target.key, b.master.value, target.cookie,
                        cookie(b.api), target.parent, b.parent.value as? String,
                        target.view, b.view.value as? String,
                    )
                ) {
                    b.items.clear()
                    b.items.addAll(result)
                    // For example, 12 items give a count of 12 followed by the time as HH:mm:ss.
                    b.listStatus.value = "${result.size} Einträge · aktualisiert " +
                        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    if (visible) {
                        b.screen.value = Class.forName("de.jaltaro.app.ModernScreen").enumConstants!!
                            .first { (it as Enum<*>).name == "FILES" }
                    }
                }
            } catch (e: CancellationException) { throw e } catch (t: Exception) {
                // Errors are dropped if the binding was replaced or the key object changed, and
                // again if the guard rejects them.
                if (current !== b || b.master.value !== target.key) return@launch
                if (!b.guard.accepts(
                        revision, target.key, b.master.value, target.cookie,
                        runCatching { cookie(b.api) }.getOrNull(), target.parent,
                        b.parent.value as? String, target.view, b.view.value as? String,
                    )
                ) return@launch
                b.error.value = friendly(t)
                b.listStatus.value = "Dateiliste konnte nicht aktualisiert werden."
                // A thrown object whose getStatus returns 401 clears the session, autoVault,
                // session and master state and switches to LOGIN.
                if (runCatching { call(t, "getStatus") == 401 }.getOrDefault(false)) {
                    call(b.api, "clearSession")
                    b.autoVault?.let { call(it, "clear") }
                    b.session.value = null
                    b.master.value = null
                    b.screen.value = Class.forName("de.jaltaro.app.ModernScreen").enumConstants!!
                        .first { (it as Enum<*>).name == "LOGIN" }
                    b.loading = false
                    b.busy.value = false
                }
            } finally {
                // Only an accepted load clears loading; busy stays on while an upload is pending.
                if (b.guard.accepts(
                        revision, target.key, b.master.value, target.cookie,
                        runCatching { cookie(b.api) }.getOrNull(), target.parent,
                        b.parent.value as? String, target.view, b.view.value as? String,
                    )
                ) {
                    b.loading = false
                    if (b.upload == null) b.busy.value = false
                }
            }
        }
    }

    /** A checked create-folder request; failure holds the message of a refused attempt. */
    class CreateRequest(val binding: Binding, val name: String) {
        /**
         * Empty until submitCreateFolder fails.
         */
        var failure = ""
    }

    /**
     * Checks the name before anything is sent. onReady gets a reader for the latest failure and the
     * request for submitCreateFolder; onError gets the message of a refused name.
     */
    fun beginCreateFolder(
        binding: Binding?,
        input: String,
        onReady: (() -> String, CreateRequest) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Returns right after onError, so onReady is not called.
        if (binding == null) return onError("Bitte zuerst einen Dateiordner öffnen.")
        val name = try { FileNameRules.folder(input) } catch (t: Exception) { return onError(friendly(t)) }
        val request = CreateRequest(binding, name)
        onReady({ request.failure }, request)
    }

    /** True once the folder exists; otherwise the request keeps the message for fresh(). */
    suspend fun submitCreateFolder(fresh: () -> String, snapshot: CreateRequest): Boolean = try {
        // createFolder checks the name again and takes a fresh snapshot of the binding.
        createFolder(snapshot.binding, snapshot.name)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (t: Exception) {
        snapshot.failure = friendly(t)
        false
    }

    /** Moves one item to the trash or back, for the session the row captured. */
    fun trash(context: Context, cookie: String, id: String, restore: Boolean) {
        // The cookie comes from the caller rather than from the current binding.
        FileTrashActions.apply(context, cookie, id, restore)
    }

    /**
     * Works only in the active view; the name must not already exist, compared case-insensitively,
     * and validity is checked before listing and again before sending.
     */
    suspend fun createFolder(b: Binding, input: String) {
        val name = FileNameRules.folder(input)
        val target = capture(b)
        require(target.view == "active") { "Bitte zuerst einen normalen Dateiordner öffnen." }
        b.busy.value = true; b.error.value = ""
        try {
            withContext(Dispatchers.IO) {
                check(valid(target)) { "Anmeldung geändert. Bitte erneut öffnen." }
                val items = call(b.api, "listItems", target.parent, target.key, "active") as List<*>
                // For example, an existing Docs blocks a new docs.
                require(items.none {
                    it != null && (call(it, "getName") as? String)?.equals(name, ignoreCase = true) == true
                }) {
                    "Dieser Name ist in diesem Ordner bereits vorhanden."
                }
                // Reads the INSTANCE field of the Kotlin object through reflection.
                val crypto = Class.forName("de.jaltaro.app.VaultCrypto").getField("INSTANCE").get(null)!!
                val envelope = call(
                    crypto, "createItemEnvelope", target.key, name, JSONObject().put("mime", "folder"),
                )!!
                // JSONObject.NULL keeps parentId present as an explicit null for a top-level
                // folder, which a plain null put would remove.
                val body = JSONObject()
                    .put("parentId", target.parent ?: JSONObject.NULL)
                    .put("encryptedName", call(envelope, "getEncryptedName"))
                    .put("encryptedMetadata", call(envelope, "getEncryptedMetadata"))
                check(valid(target)) { "Anmeldung geändert. Bitte erneut öffnen." }
                val response = BackupHttp.requestTo(
                    URL("https://storage.example/api/v1/folders"),
                    target.cookie, "POST", body.toString().toByteArray(), false, 1_000L,
                )
                // The id is not used, but a response without item.id throws and counts as a
                // failure.
                JSONObject(String(response!!, Charsets.UTF_8)).getJSONObject("item").getString("id")
            }
            // Notice and refresh happen only while the snapshot is still valid, and the refresh
            // only if the same folder and view are shown.
            if (valid(target)) {
                b.notice.value = "Ordner „$name“ erstellt."
                if (b.parent.value == target.parent && b.view.value == target.view) refresh(b)
            }
        } finally {
            // busy is cleared only when the binding and key object are unchanged.
            if (current === b && b.master.value === target.key) b.busy.value = false
        }
    }
}
