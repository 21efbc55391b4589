/*
 * Captures a search text so a no-argument action can pass it to onQuery.
 */
package au.com.obvelin.rosterr

internal class SearchQuery(
    private val onQuery: (String) -> Unit,
    private val text: String,
) : () -> Unit {
    override fun invoke() = onQuery(text)
}
