/*
 * Handles one raw request string from web content. It parses the string on the IO dispatcher with
 * a size bound and requires exactly the id, action and payload keys. The action then runs on the
 * IO dispatcher, either through the file handlers or through the general dispatcher with a
 * JSONObject copy of the payload. The serialized result, or a sanitized error, goes back under the
 * same id.
 */
package black.mouse.home.flash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun FlashRuntime.postRaw(raw: String) {
	var id = 0L
	try {
		val request = withContext(Dispatchers.IO) {
			Wire.parse(raw, 2097152)
		}
		Wire.keys(request, "id", "action", "payload")
		id = Wire.integer(request["id"])
		val action = Wire.string(request["action"], 40)
		val payload = Wire.`object`(request["payload"])
		val result = withContext(Dispatchers.IO) {
			checkProfile()
			// A pause first interrupts the pending file grant and then is still dispatched like
			// any other action.
			if (action == "pause") files.interruptGrant(payload)
			val data = if (action in FlashRuntime.FILE_ACTIONS) {
				dispatchFile(action!!, payload!!)
			} else {
				val data = JSONObject(Wire.json(payload))
				dispatch(action!!, data)
			}
			serialize(data)
		}
		if (!disposed) reply(id, result, null)
	} catch (error: Exception) {
		// A failure before the id is read leaves id at 0, so such requests get no reply at all.
		if (!disposed && id > 0L) reply(id, "null", safeError(error))
	} finally {
		// Release the in-flight slot on every completion, also when a Throwable escapes.
		pending.getAndDecrement()
	}
}
