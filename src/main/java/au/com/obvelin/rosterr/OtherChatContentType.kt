/*
 * Reads the chat at an index and returns whatever the content-type function gives for it, null
 * included; bad indexes throw.
 */
package au.com.obvelin.rosterr

// Maps a list index to the content type of the chat at that position.
private class OtherChatContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<HubChat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
