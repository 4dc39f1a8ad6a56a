/*
 * Opens the given navigation drawer, suspending until its open animation completes.
 */
package de.jaltaro.app

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
