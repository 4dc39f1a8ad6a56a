/*
 * Content-type function that returns null for every item, whatever it is.
 */
package de.jaltaro.app

private object FileItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
