/*
 * Checks and hashes signed connection requests and responses, and checks or reshapes request rows,
 * policies and peer claims. canonical and quote build a deterministic JSON string. unsigned
 * enforces the exact key set and drops the signature. transcript hashes that canonical unsigned
 * form under a request or response label. validate applies the field and clock rules and returns
 * the unsigned copy, while row, rowMetadata, policy and peer work separately on other record
 * shapes.
 */
package black.mouse.home.flash

import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.AccountProof.number
import black.mouse.home.identity.HomeCrypto
import black.mouse.home.identity.keySet
import org.json.JSONArray
import org.json.JSONObject

object FlashConnectionProof {
    /**
     * Regex.matches needs the whole string to match, so a request id is exactly 43 letters,
     * digits, underscores or hyphens.
     */
    private val REQUEST = Regex("[A-Za-z0-9_-]{43}")
    /**
     * Only lowercase hex is accepted, so an uppercase device id is rejected.
     */
    private val DEVICE = Regex("[a-f0-9]{32}")
    /**
     * These are the keys every request must carry, with the signature excluded; a response also
     * carries requestHash.
     */
    private val requestKeys = setOf("v", "requestId", "purpose", "intent", "fromCertificate", "toAccountId", "toDeviceId", "issuedAt", "expiresAt", "invite")
    /**
     * 5 * 60_000 = 300000 ms is the longest allowed gap from issue to expiry.
     */
    const val TTL = 5 * 60_000L
    /**
     * issuedAt may be up to one minute ahead of the local clock.
     */
    const val SKEW = 60_000L
    /**
     * The input is returned unchanged; a mismatch throws IllegalArgumentException.
     */
    fun requestId(value: String) = value.also { require(REQUEST.matches(it)) }
    fun deviceId(value: String) = value.also { require(DEVICE.matches(it)) }

    // Deterministic JSON encoding: object keys sorted, nesting limited to 16 levels.
    fun canonical(value: Any?, depth: Int = 0): String {
        // Each nested object or array adds one level, so a seventeenth level throws.
        require(depth <= 16)
        return when (value) {
            null, JSONObject.NULL -> "null"
            is String -> quote(value)
            is Boolean -> value.toString()
            is Number -> AccountProof.number(value, -9_007_199_254_740_991L).toString()
            is JSONObject -> keySet(value).sorted().joinToString(",", "{", "}") { k ->
                quote(k) + ":" + canonical(value.get(k), depth + 1)
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index ->
                canonical(value.get(index), depth + 1)
            }
            else -> error("Invalid connection JSON")
        }
    }

    // Escapes control characters and unpaired surrogates; valid surrogate pairs are kept as-is.
    private fun quote(value: String): String {
        val output = StringBuilder().append('"')
        var index = 0
        while (index < value.length) {
            val character = value[index]
            when {
                character == '"' -> output.append("\\\"")
                character == '\\' -> output.append("\\\\")
                character == '\b' -> output.append("\\b")
                character == '\u000c' -> output.append("\\f")
                character == '\n' -> output.append("\\n")
                character == '\r' -> output.append("\\r")
                character == '\t' -> output.append("\\t")
                character < ' ' -> output.append("\\u%04x".format(character.code))
                // A valid high and low surrogate pair is copied as is, and index is advanced an
                // extra step so the low half is not handled again.
                Character.isHighSurrogate(character) && index + 1 < value.length && Character.isLowSurrogate(value[index + 1]) -> {
                    output.append(character).append(value[index + 1]); index++
                }
                Character.isSurrogate(character) -> output.append("\\u%04x".format(character.code))
                else -> output.append(character)
            }
            index++
        }
        return output.append('"').toString()
    }

    /**
     * Any missing or extra key throws. The copy holds only the listed keys, so the signature never
     * enters the transcript.
     */
    fun unsigned(value: JSONObject, response: Boolean = false): JSONObject {
        val keys = requestKeys + if (response) setOf("requestHash") else emptySet()
        require(keySet(value) == keys || keySet(value) == keys + "signature")
        return JSONObject().also { object_ -> keys.forEach { object_.put(it, value.get(it)) } }
    }

    /**
     * The prefix keeps the two kinds apart, so an identical body hashes differently as a request
     * and as a response.
     */
    fun transcript(value: JSONObject, response: Boolean = false) = HomeCrypto.hash(
        (if (response) "MouseConnectionResponse:v1:" else "MouseConnectionRequest:v1:") +
            canonical(unsigned(value, response)),
    )

    fun validate(value: JSONObject, response: Boolean = false, now: Long = System.currentTimeMillis()): JSONObject {
        val unsigned = unsigned(value, response)
        require(number(unsigned["v"]) == 1L)
        requestId(unsigned.getString("requestId"))
        deviceId(unsigned.getString("toDeviceId"))
        val purpose = unsigned.getString("purpose"); val intent = unsigned.getString("intent")
        require(purpose in setOf("files", "screen") && intent in setOf("send", "receive") && !(purpose == "screen" && intent == "receive"))
        number(unsigned["toAccountId"], 1L)
        val issuedAt = number(unsigned["issuedAt"]); val expiresAt = number(unsigned["expiresAt"])
        // For example, with now=0, issuedAt=0 and expiresAt=300000 pass, but expiresAt=300001
        // breaks the TTL limit.
        require(issuedAt <= now + SKEW && expiresAt > now && expiresAt > issuedAt && expiresAt - issuedAt <= TTL)
        // The signature is only type-checked here.
        require(unsigned["fromCertificate"] is JSONObject && value["signature"] is String)
        if (response) require(unsigned.getString("requestHash").matches(Regex("[a-f0-9]{64}")))
        // A request needs an invite when intent is send, and a response needs one when intent is
        // receive. Otherwise invite must be JSON null, because unsigned already required the key
        // to be present.
        val needsInvite = if (response) intent == "receive" else intent == "send"
        require(
            if (needsInvite) unsigned["invite"] is String && unsigned.getString("invite").length in 1..8192
            else unsigned.isNull("invite"),
        )
        // The limit is 12000 bytes, counted in UTF-8.
        require(canonical(unsigned).toByteArray().size <= 12_000)
        return unsigned
    }

    fun policy(value: JSONObject) = JSONObject().put("codeOnlyUntil", number(value["codeOnlyUntil"])).put("declinedTargetCount", number(value["declinedTargetCount"]))
    /**
     * Unlike validate, this uses no clock. It checks the lifetime against TTL and that updatedAt
     * is not before createdAt.
     */
    fun row(value: JSONObject) = value.also {
        requestId(it.getString("requestId")); deviceId(it.getString("fromDeviceId")); deviceId(it.getString("recipientDeviceId"))
        require(it.getString("purpose") in setOf("files", "screen") && it.getString("status") in setOf("pending", "accepted", "declined", "cancelled", "expired"))
        number(it["fromAccountId"], 1L); number(it["recipientAccountId"], 1L)
        val createdAt = number(it["createdAt"]); val expiresAt = number(it["expiresAt"]); val updatedAt = number(it["updatedAt"])
        require(expiresAt > createdAt && expiresAt - createdAt <= TTL && updatedAt >= createdAt)
    }
    /**
     * Only these ten keys are copied, and a missing one makes get throw.
     */
    fun rowMetadata(value: JSONObject) = JSONObject().also { meta ->
        listOf("requestId", "purpose", "status", "fromAccountId", "fromDeviceId", "recipientAccountId", "recipientDeviceId", "createdAt", "expiresAt", "updatedAt").forEach { key -> meta.put(key, value.get(key)) }
    }
    /**
     * avatar is always JSON null.
     */
    fun peer(claims: JSONObject) = JSONObject().put("accountId", claims.getLong("accountId")).put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("avatar", JSONObject.NULL)
}
