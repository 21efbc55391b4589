/*
 * Gives each list position the key that key derives from its item.
 */
package au.com.obvelin.rosterr

private class SearchCustomerKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
