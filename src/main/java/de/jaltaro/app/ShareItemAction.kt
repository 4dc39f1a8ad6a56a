/*
 * Zero-argument callback that hands its bound item to onShare when invoked.
 */
package de.jaltaro.app

private class ShareItemAction(
    private val onShare: (CloudItem) -> Unit,
    private val item: CloudItem
) : () -> Unit {
    override fun invoke() {
        onShare(item)
    }
}
