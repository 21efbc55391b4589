/*
 * Gives null for every non-null item it receives.
 */
package au.com.obvelin.rosterr

// Default item content type: none.
private object SearchChatsNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
