/*
 * Maps a list index to the key of the element at that index.
 */
package de.jaltaro.app

private class FilesScreenKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
