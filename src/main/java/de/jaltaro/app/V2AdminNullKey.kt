/*
 * Key-style function that returns null for whatever item it is given.
 */
package de.jaltaro.app

object V2AdminNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
