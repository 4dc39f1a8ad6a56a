/*
 * Turns a per-item key function into one indexed by list position; out-of-range indices throw.
 */
package de.jaltaro.app

class ModernSharedKeyLambda(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
