/*
 * Passes the chat at an index to the content-type function, which may return null; any
 * out-of-range index throws.
 */
package au.com.obvelin.rosterr

// Maps a list index to the content type of the chat at that position.
private class TodayChatContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<HubChat>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
