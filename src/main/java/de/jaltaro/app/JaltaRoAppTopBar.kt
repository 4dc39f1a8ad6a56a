/*
 * Draws the app's top bar with a fixed title, a text button that opens the drawer, and a bold
 * green status label on a white container. The drawer opens only if the DrawerState passed in is
 * the same one given to the drawer that hosts JaltaRoAppDrawerSheet.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top bar whose navigation button opens the drawer. */
class JaltaRoAppTopBar(private val scope: CoroutineScope, private val drawer: DrawerState) {
    @Composable
    operator fun invoke() {
        TopAppBar(title = {
            Text("JaltaRo")
        }, navigationIcon = {
            TextButton(onClick = {
                scope.launch {
                    // DrawerState.open suspends until the animation ends, so it is launched in the
                    // caller's scope and not run inside the click handler itself.
                    drawer.open()
                }
            }) {
                // A text glyph serves as the menu icon, so no icon resource is needed.
                Text("≡")
            }
        }, actions = {
            Text("verschlüsselt", color = Color(0xFF55AA77), fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 12.dp))
        }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White))
    }
}
