/*
 * Names a viewer item and reads its bytes only when load is called.
 */
package de.jaltaro.app

internal data class ViewerEntry(
    val name: String,
    val load: () -> ByteArray
)
