/*
 * Returns null for any argument, so no item is given a content type.
 */
package au.com.obvelin.rosterr

// Default item content type: none.
private object TodayChatNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
