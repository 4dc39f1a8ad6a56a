/*
 * Holds the viewer's entry list and the index of the current one.
 */
package de.jaltaro.app

internal data class ViewerState(
    val entries: List<ViewerEntry>,
    val index: Int
)
