/*
 * Yields null no matter which item it receives.
 */
package au.com.obvelin.rosterr

// Default item content type: none.
private object OtherChatNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
