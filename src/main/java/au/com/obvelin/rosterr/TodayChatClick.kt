/*
 * Holds a chat and the open callback so a tap can open it with no arguments.
 */
package au.com.obvelin.rosterr

internal class TodayChatClick(
    private val open: (HubChat) -> Unit,
    private val chat: HubChat,
) : () -> Unit {
    override fun invoke() = open(chat)
}
