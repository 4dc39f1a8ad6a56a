/*
 * Wraps AppUpdateManager.download, writing each reported progress value into the Compose progress
 * state and returning the downloaded file.
 */
package de.jaltaro.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import java.io.File

internal suspend fun downloadApk(
    context: Context,
    info: UpdateInfo,
    progress: MutableIntState,
): File = AppUpdateManager.download(context, info) { value -> progress.intValue = value }
