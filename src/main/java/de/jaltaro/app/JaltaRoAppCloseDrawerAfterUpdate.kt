/*
 * A suspending action that closes the given drawer and does not use the coroutine scope argument.
 */
package de.jaltaro.app

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

private class JaltaRoAppCloseDrawerAfterUpdate(
    private val drawer: DrawerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The call suspends until the drawer is fully closed.
        drawer.close()
    }
}
