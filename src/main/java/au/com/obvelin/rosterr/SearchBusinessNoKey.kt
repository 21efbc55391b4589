/*
 * A single shared function that returns null for whatever value it receives.
 */
package au.com.obvelin.rosterr

private object SearchBusinessNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
