/*
 * Carries the HTTP status and parsed JSON body of a failed request.
 */
package au.com.obvelin.rosterr

import org.json.JSONObject

class ApiFailure(val code: Int, message: String, val payload: JSONObject = JSONObject()) : Exception(message)
