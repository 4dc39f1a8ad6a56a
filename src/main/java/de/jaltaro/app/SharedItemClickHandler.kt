package de.jaltaro.app

import androidx.compose.runtime.MutableState

// Folders are entered in place (falling back to the name when the path is blank); other items are opened.
internal fun onSharedItemClick(
    item: SharedCloudItem,
    sharedPath: MutableState<String>,
    onOpenItem: (SharedCloudItem) -> Unit,
) {
    // A name used as the fallback has no '/', so one back press returns to the root.
    if (item.kind == "folder") sharedPath.value = if (item.path.isBlank()) item.name else item.path else onOpenItem(item)
}
