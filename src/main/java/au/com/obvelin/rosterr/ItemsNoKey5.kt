/*
 * A single shared function that returns null for whatever value it receives.
 */
package au.com.obvelin.rosterr

private object ItemsNoKey5 : (Any) -> Any? {
    override fun invoke(_v: Any): Any? = null
}
