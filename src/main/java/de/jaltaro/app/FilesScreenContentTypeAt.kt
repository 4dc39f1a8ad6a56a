/*
 * Maps a list index to the content type of the element at that index.
 */
package de.jaltaro.app

private class FilesScreenContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
