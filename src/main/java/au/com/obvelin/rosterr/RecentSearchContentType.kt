/*
 * Turns a list index into the content type of the item stored there.
 */
package au.com.obvelin.rosterr

private class RecentSearchContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
