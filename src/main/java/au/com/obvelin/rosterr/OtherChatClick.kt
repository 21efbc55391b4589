/*
 * Turns the open callback plus one chat into a zero-argument handler for that chat.
 */
package au.com.obvelin.rosterr

internal class OtherChatClick(
    private val open: (HubChat) -> Unit,
    private val chat: HubChat,
) : () -> Unit {
    override fun invoke() = open(chat)
}
