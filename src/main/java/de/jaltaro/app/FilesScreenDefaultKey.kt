/*
 * A key function that returns null for every item, whatever it is.
 */
package de.jaltaro.app

internal object FilesScreenDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
