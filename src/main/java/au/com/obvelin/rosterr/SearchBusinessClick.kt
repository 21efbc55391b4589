/*
 * Pairs one search-result chat with open, so a tap needs no arguments.
 */
package au.com.obvelin.rosterr

private class SearchBusinessClick(
    private val open: (HubChat) -> Unit,
    private val chat: HubChat,
) : () -> Unit {
    override fun invoke() = open(chat)
}
