/*
 * Suspends until the given drawer has finished closing.
 */
package de.jaltaro.app

import androidx.compose.material3.DrawerState

private suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
