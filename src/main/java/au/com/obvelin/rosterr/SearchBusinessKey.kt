/*
 * Resolves an index to the key that key computes for the item stored there.
 */
package au.com.obvelin.rosterr

private class SearchBusinessKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
