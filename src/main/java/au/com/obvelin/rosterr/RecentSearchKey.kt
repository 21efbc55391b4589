/*
 * Maps a list index to a key by applying key to that item.
 */
package au.com.obvelin.rosterr

private class RecentSearchKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
