/*
 * Turns a per-item content-type function into one indexed by list position; out-of-range indices
 * throw.
 */
package de.jaltaro.app

class ModernSharedContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
