/*
 * Bundles JSON items with a current index and a delete flag.
 */
package au.com.obvelin.rosterr

import org.json.JSONObject

data class Gallery(
    val items: List<JSONObject>,
    val index: Int,
    val canDelete: Boolean = false,
)
