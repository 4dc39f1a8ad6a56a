/*
 * A key function that ignores its item and always returns null.
 */
package de.jaltaro.app

object ModernSharedNullKey : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
