/*
 * Labels the update button from checking; checkForUpdate sets it to false when it finishes, which
 * brings back the idle text.
 */
package de.jaltaro.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.UpdateButtonLabel(checking: MutableState<Boolean>) { Text(if (checking.value) "Prüfe Update …" else "Nach Update suchen") }
