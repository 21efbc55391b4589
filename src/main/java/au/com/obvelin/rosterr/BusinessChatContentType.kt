/*
 * Fetches the chat at an index and hands it to the content-type function, whose result may be
 * null; indexes outside the list throw.
 */
package au.com.obvelin.rosterr

// Maps a list index to the content type of the chat at that position.
private class BusinessChatContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<HubChat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
