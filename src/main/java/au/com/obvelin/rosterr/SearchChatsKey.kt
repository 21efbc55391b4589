/*
 * Supplies a key function that returns null for every item.
 */
package au.com.obvelin.rosterr

object SearchChatsKey : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
