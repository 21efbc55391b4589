/*
 * Returns the content type computed for the item at the requested list position.
 */
package au.com.obvelin.rosterr

private class SearchCustomerContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
