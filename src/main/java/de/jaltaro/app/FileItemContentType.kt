/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package de.jaltaro.app

private class FileItemContentType(
    private val contentType: (CloudItem) -> Any?,
    private val items: List<CloudItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
