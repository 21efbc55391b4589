/*
 * Looks up the item at an index and returns the content type computed for it.
 */
package au.com.obvelin.rosterr

private class SearchBusinessContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
