/*
 * Draws the file browser screen and one card per entry in it. Files shows a row of header actions
 * and an optional status line, and hands the list itself to a method that is looked up by
 * reflection. It also owns a create-folder dialog, which is submitted through
 * FileOperations.beginCreateFolder and then FileOperations.submitCreateFolder inside a coroutine,
 * and it polls every 15 seconds to refresh the list when the binding is idle. FileRow reads each
 * entry through reflective getters, picks its icon and menu, and runs trash and restore requests
 * on the IO dispatcher. Its per-entry state is keyed by id.
 */
package de.jaltaro.app.update

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.jaltaro.app.FileOperations
import de.jaltaro.app.FileTrashActions
import de.jaltaro.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Calls a public no-argument method by its exact name on the receiver's runtime class and returns
 * its result; a missing method makes getMethod throw. For example, property("getId") invokes
 * getId() on the entry.
 */
private fun Any.property(name: String): Any? = javaClass.getMethod(name).invoke(this)

/**
 * Entries and the session are typed as Any, so their shape is only checked at runtime by the
 * reflective calls below. All callbacks are passed unchanged to the reflected list, apart from
 * onRefresh, which the header button also uses.
 */
@Composable
fun Files(
    session: Any,
    title: String,
    breadcrumbs: List<Any>,
    items: List<Any>,
    search: String,
    busy: Boolean,
    error: String,
    notice: String,
    transfer: String,
    onSearch: (String) -> Unit,
    onView: (String, String) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (Any) -> Unit,
    onShare: (Any) -> Unit,
    onVersions: (Any) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The binding may be null, and every use below guards for that; with a null binding the
    // new-folder button stays disabled and polling never refreshes.
    val binding = FileOperations.binding(session)
    // The list receives this filtered or ordered result from FileOperations, not the raw items.
    val displayedItems = FileOperations.displayedItems(binding, items)
    // toList builds a separate list from breadcrumbs, and it goes into the first List slot of the
    // reflected call.
    val breadcrumbList = breadcrumbs.toList()
    // The safe cast yields null when the view value is not a String, and null never equals
    // "active".
    val currentView = binding?.view?.value as? String
    // SideEffect runs after every successful composition, so FileOperations always holds the
    // latest context.
    SideEffect { FileOperations.installContext(context) }
    // These four values are keyed on session, so a new session starts with the dialog closed and
    // its text and error empty.
    var creatingFolder by remember(session) { mutableStateOf(false) }
    var folderName by remember(session) { mutableStateOf("") }
    var folderError by remember(session) { mutableStateOf("") }
    var submittingFolder by remember(session) { mutableStateOf(false) }
    // The loop restarts whenever binding changes and stops when the screen leaves composition,
    // because isActive turns false on cancellation.
    LaunchedEffect(binding) {
        while (isActive) {
            delay(15_000)
            // A refresh happens only when every check passes; a null busy value counts as not
            // busy. For example, a pending upload skips that tick and the check runs again 15
            // seconds later.
            if (binding != null && FileOperations.foreground() && binding.busy.value != true &&
                !binding.loading && binding.upload == null) {
                FileOperations.refresh(binding)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Opening the dialog clears any name and error left from an earlier attempt. The
            // button is enabled only with a binding, while not busy, and when the view is
            // "active".
            TextButton(
                onClick = {
                    folderName = ""
                    folderError = ""
                    creatingFolder = true
                },
                enabled = binding != null && !busy && currentView == "active",
            ) { Text(stringResource(R.string.new_folder)) }
            // If no installed app can handle the ACTION_VIEW intent, startActivity throws
            // ActivityNotFoundException, and the address is shown in a long toast.
            TextButton(onClick = {
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/community")),
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        context,
                        "Discord: https://files.example/community",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }) { Text(stringResource(R.string.discord)) }
            // Refresh is disabled only by the busy flag; the binding state used by the polling
            // loop plays no part here.
            TextButton(onClick = onRefresh, enabled = !busy) { Text(stringResource(R.string.refresh)) }
        }
        // The status line takes space only when the binding exists and its text is non-empty.
        binding?.listStatus?.value?.takeIf { it.isNotEmpty() }?.let {
            Text(it, Modifier.padding(horizontal = 18.dp), style = MaterialTheme.typography.bodySmall)
        }
        // weight(1f) gives the list all the height left under the header and status line.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The legacy list is looked up by name and called with the current composer.
            val legacyFiles = remember {
                // Wrapping the lookup in remember resolves the Method once for this call site
                // instead of on every recomposition. The parameter types must match the target's
                // signature exactly, or getMethod throws.
                Class.forName("de.jaltaro.app.JaltaRoModernUi").getMethod(
                    "LegacyFiles",
                    Class.forName("de.jaltaro.app.SessionData"),
                    String::class.java,
                    List::class.java,
                    List::class.java,
                    String::class.java,
                    Boolean::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Function1::class.java,
                    Function2::class.java,
                    Function0::class.java,
                    Function1::class.java,
                    Function1::class.java,
                    Function1::class.java,
                    Composer::class.java,
                    Int::class.java,
                    Int::class.java,
                )
            }
            // The null receiver means the target is called as a static method. The arguments are
            // positional and must keep the same order as the parameter types listed above.
            legacyFiles.invoke(
                null,
                session,
                title,
                breadcrumbList,
                displayedItems,
                search,
                busy,
                error,
                notice,
                transfer,
                onSearch,
                onView,
                onRefresh,
                onOpen,
                onShare,
                onVersions,
                currentComposer,
                0,
                0,
            )
        }
    }
    // The dialog shows on top of the column while creatingFolder is true.
    if (creatingFolder) {
        // A dismiss by tapping outside or pressing back is ignored while a submission runs, so the
        // result callbacks always find the dialog open.
        AlertDialog(
            onDismissRequest = { if (!submittingFolder) creatingFolder = false },
            title = { Text(stringResource(R.string.create_folder)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The current title is shown so the user can see which folder the new one goes
                    // into.
                    Text("Wird in „$title“ angelegt.")
                    OutlinedTextField(
                        folderName,
                        {
                            // Any typing clears the previous error message.
                            folderName = it
                            folderError = ""
                        },
                        label = { Text(stringResource(R.string.folder_name)) },
                        singleLine = true,
                        enabled = !submittingFolder,
                    )
                    // The progress bar and the error text sit under the field, and each shows only
                    // while its own state asks for it.
                    if (submittingFolder) LinearProgressIndicator(Modifier.fillMaxWidth())
                    if (folderError.isNotEmpty()) {
                        Text(folderError, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    {
                        // The submitting flag is set before the call so the button, the field and
                        // the cancel action are locked at once.
                        submittingFolder = true
                        folderError = ""
                        // beginCreateFolder gets two callbacks. The first receives fresh and
                        // snapshot and continues in a coroutine; the trailing one receives an
                        // error string and ends the attempt at once.
                        FileOperations.beginCreateFolder(
                            binding,
                            folderName,
                            { fresh, snapshot ->
                                scope.launch {
                                    // submitCreateFolder returns a Boolean. On true the dialog
                                    // closes; on false it stays open and shows the String returned
                                    // by fresh().
                                    val success = FileOperations.submitCreateFolder(fresh, snapshot)
                                    submittingFolder = false
                                    if (success) creatingFolder = false else folderError = fresh()
                                }
                            },
                        ) {
                            // This failure path unlocks the form so the user can correct the name
                            // and try again.
                            submittingFolder = false
                            folderError = it
                        }
                    },
                    enabled = !submittingFolder,
                ) { Text(stringResource(R.string.create)) }
            },
            dismissButton = {
                TextButton(
                    { creatingFolder = false },
                    enabled = !submittingFolder,
                ) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}

/**
 * The entry must expose getId and getName returning String, getKind, and getSize returning a
 * Number; otherwise the reads below throw.
 */
@Composable
fun FileRow(
    item: Any,
    selected: Boolean,
    onOpen: (Any) -> Unit,
    onShare: (Any) -> Unit,
    onVersions: (Any) -> Unit,
) {
    val id = item.property("getId") as String
    val itemName = item.property("getName") as String
    // Only a kind equal to "folder" counts as a folder; any other value, null included, is treated
    // as a file.
    val folder = item.property("getKind") == "folder"
    val itemSize = (item.property("getSize") as Number).toLong()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All row state is keyed on id, so a row reused for another entry starts with menus closed and
    // no deleted or error state.
    var menu by remember(id) { mutableStateOf(false) }
    var confirmTrash by remember(id) { mutableStateOf(false) }
    var submitting by remember(id) { mutableStateOf(false) }
    var deleted by remember(id) { mutableStateOf(false) }
    var trashError by remember(id) { mutableStateOf("") }
    var sessionCookie by remember(id) { mutableStateOf(runCatching { FileTrashActions.captureSession(context) }.getOrNull()) }
    // Handles both trashing (restore false) and undoing (restore true) with the same request.
    fun submitTrash(restore: Boolean) {
        // It does nothing while sessionCookie is null; otherwise the captured value is passed to
        // FileOperations.trash.
        val cookie = sessionCookie ?: return
        submitting = true
        trashError = ""
        // The confirm dialog closes before the request starts, so a second confirm tap cannot
        // start another request.
        confirmTrash = false
        scope.launch {
            try {
                // The trash call runs on the IO dispatcher; the state writes around it happen in
                // the composition scope.
                withContext(Dispatchers.IO) {
                    FileOperations.trash(context, cookie, id, restore)
                }
                // Success sets deleted to true after a trash and back to false after a restore,
                // which shows or hides the undo strip.
                deleted = !restore
            } catch (error: Exception) {
                // Any exception shows its message, or a fixed German fallback when the message is
                // null.
                trashError = error.message
                    ?: "Aktion fehlgeschlagen. Bitte aktualisieren und erneut versuchen."
            } finally {
                // The finally block unlocks the undo button whether the request succeeded or
                // failed.
                submitting = false
            }
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column {
            // The whole row opens the entry. mergeDescendants makes the row one accessibility
            // node, described by the name plus either the folder label or the formatted size.
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(item) }
                    .semantics(mergeDescendants = true) {
                        this.selected = selected
                        contentDescription = (if (folder) {
                            "$itemName, Ordner"
                        } else {
                            "$itemName, ${FileSizeFormat.size(itemSize)}"
                        })
                    }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix before the first colon chooses the icon; an id with no colon yields
                // the whole id. For example, "photo:123" gives "photo".
                val kind = id.substringBefore(':')
                Icon(
                    when {
                        // The folder check comes first, so a folder gets the folder icon whatever
                        // its id prefix.
                        folder -> Icons.Default.Folder
                        kind == "photo" -> Icons.Default.PhotoCamera
                        kind == "live" -> Icons.Default.PlayCircle
                        kind == "video" -> Icons.Default.Movie
                        kind == "audio" -> Icons.Default.Audiotrack
                        kind == "document" -> Icons.Default.InsertDriveFile
                        kind == "archive" -> Icons.Default.FolderZip
                        else -> Icons.AutoMirrored.Filled.InsertDriveFile
                    },
                    null,
                )
                // Photo and live entries get an extra marker glyph before the name.
                if (kind == "photo" || kind == "live") Text("◆", Modifier.padding(start = 8.dp))
                Text(
                    itemName,
                    Modifier.weight(1f).padding(horizontal = 10.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Folders show an empty size cell, so names stay aligned with file rows.
                Text(if (folder) "" else FileSizeFormat.size(itemSize))
                Box {
                    IconButton(
                        onClick = { menu = true },
                        modifier = Modifier.semantics {
                            // The menu button gets its own label so screen readers can tell it
                            // apart from the row.
                            contentDescription = "$itemName Aktionen"
                        },
                    ) {
                        Icon(Icons.Default.MoreVert, null)
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Share links are offered for folders, which is what a share holds;
                        // versions only for files.
                        if (folder) DropdownMenuItem(
                            text = { Text("Freigabelinks") },
                            onClick = {
                                menu = false
                                onShare(item)
                            },
                        )
                        if (!folder) DropdownMenuItem(
                            text = { Text("Versionen") },
                            onClick = {
                                menu = false
                                onVersions(item)
                            },
                        )
                        // The trash entry is enabled only while sessionCookie holds a value, since
                        // submitTrash needs it.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.trash)) },
                            enabled = sessionCookie != null,
                            leadingIcon = { Icon(Icons.Default.Delete, null) },
                            onClick = {
                                menu = false
                                confirmTrash = true
                            },
                        )
                    }
                }
            }
            // The undo strip appears only after a successful trash and is indented to line up with
            // the name.
            if (deleted) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 40.dp, end = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.Delete, null)
                    Text(stringResource(R.string.moved_to_trash), Modifier.weight(1f).padding(horizontal = 8.dp))
                    // Undo runs submitTrash(true) and is disabled while any request is running.
                    TextButton(onClick = { submitTrash(true) }, enabled = !submitting) {
                        Text(stringResource(R.string.undo))
                    }
                }
            }
            // Errors are capped at two lines so a long message cannot push the card's size out.
            if (trashError.isNotEmpty()) Text(
                trashError,
                Modifier.padding(start = 40.dp, end = 12.dp, bottom = 8.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    // The confirm button starts the trash request, and the dialog text differs for folders to say
    // that their contents move too.
    if (confirmTrash) AlertDialog(
        onDismissRequest = { confirmTrash = false },
        confirmButton = {
            TextButton(onClick = { submitTrash(false) }) { Text(stringResource(R.string.trash_confirm)) }
        },
        dismissButton = { TextButton(onClick = { confirmTrash = false }) { Text(stringResource(R.string.cancel)) } },
        title = {
            Text(if (folder) "Ordner in den Papierkorb?" else "Datei in den Papierkorb?")
        },
        text = {
            Text(
                (if (folder) {
                    "„$itemName“ und der gesamte enthaltene Inhalt werden in den Papierkorb verschoben. "
                } else "„$itemName“ wird in den Papierkorb verschoben. ") +
                    "Du kannst die Aktion anschließend rückgängig machen. " +
                    "Automatisch gesicherte Dateien können beim nächsten Backup erneut hochgeladen werden.",
            )
        },
    )
}
