/*
 * Maps an index to a key by reading the chat at that position; indexes outside the list throw.
 */
package au.com.obvelin.rosterr

// Maps a list index to the key of the chat at that position.
private class OtherChatKey(
    private val key: (item: Any) -> Any,
    private val items: List<HubChat>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
