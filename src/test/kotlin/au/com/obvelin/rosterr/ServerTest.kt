package au.com.obvelin.rosterr

import au.com.obvelin.rosterr.stubs.RosterrServer
import org.junit.After

/**
 * Tests against the stand-in server: a fresh one per test, its activity closed after it, and no
 * pooled connection to an earlier one.
 */
abstract class ServerTest {
    protected val server = RosterrServer().start()

    /** How many requests reached the server's [path]. */
    protected fun calls(path: String) = server.requests.count { it.url.encodedPath.endsWith(path) }

    @After
    fun stopServer() {
        Screen.finish()
        server.close()
        Api.client.connectionPool.evictAll()
    }
}
