/*
 * Resolves a list index to a key: indexes the captured list, then applies the key function.
 */
package au.com.obvelin.rosterr

// Maps a list index to the key of the chat at that position.
private class TodayChatKey(
    private val key: (item: Any) -> Any,
    private val items: List<HubChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
