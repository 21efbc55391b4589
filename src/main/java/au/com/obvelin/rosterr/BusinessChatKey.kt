/*
 * Looks up the chat at an index and applies the key function to it; indexes outside the list
 * throw.
 */
package au.com.obvelin.rosterr

// Maps a list index to the key of the chat at that position.
private class BusinessChatKey(
    private val key: (item: Any) -> Any,
    private val items: List<HubChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
