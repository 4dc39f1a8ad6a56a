/*
 * The constant row and dialog contents of FileScreens.kt that ComposableSingletonsFileScreens
 * wraps, each named by what it shows.
 */
package de.jaltaro.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.jaltaro.app.R

/**
 * Lambdas with a RowScope receiver fill button-style row slots; those without one fill slots such
 * as dialog titles, text field labels and menu items.
 */
internal val newFolderLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.new_folder)) }
internal val createLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create)) }
/**
 * Both cancel entries, for the folder and the trash dialog, read the same R.string.cancel text.
 */
internal val cancelFolderLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
internal val createFolderTitleContent: @Composable () -> Unit = { Text(stringResource(R.string.create_folder)) }
internal val folderNameLabelContent: @Composable () -> Unit = { Text(stringResource(R.string.folder_name)) }
internal val undoLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.undo)) }
internal val movedToTrashLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.moved_to_trash)) }
/**
 * The icon has a null content description, so it adds no text for screen readers.
 */
internal val moreActionsIconContent: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, null) }
/**
 * These two labels are fixed German literals, not string resources, so unlike the others they do
 * not follow the device language.
 */
internal val shareLinksLabelContent: @Composable () -> Unit = { Text("Freigabelinks") }
internal val versionsLabelContent: @Composable () -> Unit = { Text("Versionen") }
internal val trashLabelContent: @Composable () -> Unit = { Text(stringResource(R.string.trash)) }
internal val trashConfirmLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.trash_confirm)) }
internal val cancelTrashLabelContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
