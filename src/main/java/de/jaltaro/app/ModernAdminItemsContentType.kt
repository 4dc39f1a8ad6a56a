/*
 * Adapts a per-item content-type lambda into an index-based lookup over items.
 */
package de.jaltaro.app

internal class ModernAdminItemsContentType<T, C>(
  private val items: List<T>,
  private val contentType: (T) -> C?,
) : Function1<Int, C?> {
  override fun invoke(index: Int): C? {
    return contentType(items[index])
  }
}
