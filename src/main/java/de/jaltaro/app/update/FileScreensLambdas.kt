/*
 * The constant row and dialog contents of FileScreens.kt that ComposableSingletons$FileScreensKt
 * wraps, numbered as that object names them.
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

internal val FileScreensLambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.new_folder)) }
internal val FileScreensLambda10: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.create)) }
internal val FileScreensLambda11: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
internal val FileScreensLambda12: @Composable () -> Unit = { Text(stringResource(R.string.create_folder)) }
internal val FileScreensLambda13: @Composable () -> Unit = { Text(stringResource(R.string.folder_name)) }
internal val FileScreensLambda14: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.undo)) }
internal val FileScreensLambda15: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.moved_to_trash)) }
internal val FileScreensLambda2: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, null) }
internal val FileScreensLambda3: @Composable () -> Unit = { Text("Freigabelinks") }
internal val FileScreensLambda4: @Composable () -> Unit = { Text("Versionen") }
internal val FileScreensLambda5: @Composable () -> Unit = { Text(stringResource(R.string.trash)) }
internal val FileScreensLambda6: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.trash_confirm)) }
internal val FileScreensLambda7: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
