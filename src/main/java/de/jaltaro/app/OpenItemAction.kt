/*
 * Zero-argument callback that passes its bound item to onOpen when invoked.
 */
package de.jaltaro.app

private class OpenItemAction(
    private val onOpen: (CloudItem) -> Unit,
    private val item: CloudItem
) : () -> Unit {
    override fun invoke() {
        onOpen(item)
    }
}
