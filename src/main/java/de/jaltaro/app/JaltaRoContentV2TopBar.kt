/*
 * Draws the app's white top bar with the title, a menu button that opens the navigation drawer and
 * a search icon button.
 */
package de.jaltaro.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is required because TopAppBar is experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun JaltaRoContentV2TopBar(
    scope: CoroutineScope,
    drawer: DrawerState,
) {
    // DrawerState.open suspends until its animation ends, so the click launches it in the caller's
    // scope.
    TopAppBar(
        title = { Text("JaltaRo", fontWeight = FontWeight.Black) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawer.open() } }) {
                // The German descriptions are what screen readers announce for these icon-only
                // buttons.
                Icon(Icons.Outlined.Menu, contentDescription = "Menü öffnen")
            }
        },
        actions = {
            IconButton(onClick = { }) {
                Icon(Icons.Outlined.Search, contentDescription = "Suchen")
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.White,
        ),
    )
}
