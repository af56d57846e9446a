/*
 * Exception that carries an error code, a message, a numeric status defaulting to zero and an
 * optional JSON response.
 */
package black.mouse.home.identity

import org.json.JSONObject

class AccountException(val code: String, override val message: String, val status: Int = 0, val response: JSONObject? = null) : Exception(message)
