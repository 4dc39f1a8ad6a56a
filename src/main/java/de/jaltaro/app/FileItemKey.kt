/*
 * Turns a per-item key function into an index lookup over items.
 */
package de.jaltaro.app

private class FileItemKey(
    private val key: (CloudItem) -> Any,
    private val items: List<CloudItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
