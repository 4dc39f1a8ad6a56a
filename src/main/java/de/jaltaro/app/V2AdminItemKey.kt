/*
 * Turns a per-item key function into a lookup by index; out-of-range indexes throw.
 */
package de.jaltaro.app

class V2AdminItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
