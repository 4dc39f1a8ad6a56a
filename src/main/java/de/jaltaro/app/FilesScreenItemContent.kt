/*
 * Renders the row for one list index, and a click on that row opens the item at that index.
 */
package de.jaltaro.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.jaltaro.app.update.FileRow

private class FilesScreenItemContent(
    private val items: List<CloudItem>,
    private val busy: Boolean,
    private val onOpen: (CloudItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler is kept across recompositions until onOpen or the item changes.
        val onClick = remember(onOpen, item) { { onOpen(item) } }
        // Only the click callback does anything here: the two other callbacks passed to FileRow
        // are empty, and busy is passed through unchanged.
        FileRow(item, busy, { onClick() }, {}, {})
    }
}
