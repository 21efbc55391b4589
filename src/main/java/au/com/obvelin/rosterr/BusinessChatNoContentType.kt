/*
 * Ignores its argument and always returns null, whatever item is passed in.
 */
package au.com.obvelin.rosterr

// Default item content type: none.
private object BusinessChatNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
