/*
 * A key function that ignores its item and always returns null.
 */
package de.jaltaro.app

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
