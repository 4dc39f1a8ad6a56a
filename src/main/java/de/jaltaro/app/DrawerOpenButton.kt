/*
 * Renders a button with a menu icon and a label that opens the navigation drawer when tapped.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DrawerOpenButton(scope: CoroutineScope, drawer: DrawerState) {
    // The click lambda is remembered with scope and drawer as keys, so recomposition reuses one
    // handler until either changes; launch is needed because opening the drawer suspends and a
    // click callback cannot.
    TextButton(
        onClick = remember(scope, drawer) { { scope.launch { openDrawer(drawer) } } },
        content = { Icon(Icons.Outlined.Menu, null)
            Text("Menü", Modifier.padding(start = 8.dp)) }
    )
}
