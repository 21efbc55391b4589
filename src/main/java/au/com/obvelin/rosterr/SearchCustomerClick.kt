/*
 * Captures the open callback and one chat, giving a handler that opens that chat.
 */
package au.com.obvelin.rosterr

private class SearchCustomerClick(
    private val open: (HubChat) -> Unit,
    private val chat: HubChat,
) : () -> Unit {
    override fun invoke() = open(chat)
}
