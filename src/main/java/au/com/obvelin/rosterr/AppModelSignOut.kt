/*
 * Sends a logout request for an old token without surfacing errors.
 */
package au.com.obvelin.rosterr

// Best-effort server logout for the previous session token; failures are ignored.
internal suspend fun AppModel.logoutQuietly(old: String) {
    runCatching { Api.call("logout.php", old, post = true) }
}
