/*
 * Wraps one chat and an open callback into a no-argument action that opens that chat.
 */
package au.com.obvelin.rosterr

internal class ChatClick(
    private val open: (HubChat) -> Unit,
    private val chat: HubChat,
) : () -> Unit {
    override fun invoke() = open(chat)
}
