/*
 * Validates account data received from the identity server and rebuilds the exact text that is
 * hashed or signed. Every check throws on failure, through require or a JSON getter, so callers
 * must treat any exception as rejection. challengeHash checks a challenge against the values this
 * device expects, then hashes a transcript rebuilt from those expected values. verifyCertificate
 * checks a certificate's fields and signature and returns normalized claims. verifyOwn adds checks
 * that the certificate and account record belong to this device, including its PNG avatar.
 */
package black.mouse.home.identity

import black.mouse.home.Peers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.Normalizer
import java.util.Base64
import kotlin.math.abs

import org.json.JSONObject

object AccountProof {
    const val SERVER_ORIGIN = "https://accounts.example"
    const val SERVER_PUBLIC_KEY = "MCowBQYDK2VwAyEAO8rQW1FjIamh9U92KeX5nofRoxyyFtr8SgzUs9K4GxA="
    private val tokenRegex = Regex("[A-Za-z0-9_-]{43}")
    /**
     * This is recomputed on every access: the hex SHA-256 of the decoded server key, compared
     * against issuerKeyId fields in challenges and certificates.
     */
    val issuerKeyId: String get() = HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(Peers.value(SERVER_PUBLIC_KEY), 44)))

    fun token(value: String): String {
        // Forty-three base64url characters carry 258 bits, but only 256 are data. Re-encoding the
        // decoded bytes and requiring the same string rejects tokens whose two spare bits are not
        // zero.
        require(tokenRegex.matches(value) && HomeCrypto.b64url(Base64.getUrlDecoder().decode(value)) == value)
        return value
    }

    // Integral numbers in [min, 2^53) only, so values stay exact across JSON implementations.
    fun number(value: Any, min: Long = 0L): Long {
        // NaN and infinities fail the abs bound, and fractions fail the round trip: 1.5 becomes 1,
        // then 1.0, which is not 1.5.
        require(value is Number && abs(value.toDouble()) <= Double.MAX_VALUE && value.toDouble() == value.toLong().toDouble() && value.toLong() in min..9007199254740991L)
        return value.toLong()
    }

    fun name(value: String): String {
        // Trimming and NFC run before the limits, so the 80 code point and 320 byte limits apply
        // to the normalized text. The regex rejects C0 and C1 controls and bidirectional
        // embedding, override and isolate characters.
        val text = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
        require(text.isNotBlank() && text.codePointCount(0, text.length) <= 80 && text.toByteArray(Charsets.UTF_8).size <= 320 &&
            !text.contains(Regex("[\\u0000-\\u001f\\u007f-\\u009f\\u202a-\\u202e\\u2066-\\u2069]")))
        return text
    }

    fun identityJson(value: JSONObject): JSONObject {
        // The key set must match exactly, so any extra field rejects the identity.
        require(value.keySet() == setOf("deviceId", "name", "publicKey"))
        val publicKey = value.getString("publicKey")
        // The result is discarded, so the call matters only for any exception it raises on the
        // key.
        HomeCrypto.rawPublic(publicKey)
        // The deviceId must be the first 32 hex characters, 16 bytes, of the SHA-256 of the
        // decoded public key.
        require(HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(publicKey, 44))).take(32) == value.getString("deviceId"))
        val name = value.getString("name")
        require(name.isNotBlank() && name.toByteArray(Charsets.UTF_8).size <= 256 && !name.contains(Regex("[\\p{Cntrl}]")))
        // A fresh object is returned, so later code never touches the caller's JSON.
        return JSONObject().put("deviceId", value.getString("deviceId")).put("name", name).put("publicKey", publicKey)
    }

    fun challengeHash(
        value: JSONObject,
        action: String,
        device: DeviceIdentity,
        id: Long?,
        profile: JSONObject?,
        registrationId: String?,
        now: Long,
    ): String = challengeHash(value, action, device.identity(), device.encryptionKey, id, profile, registrationId, now)

    internal fun challengeHash(
        value: JSONObject,
        action: String,
        expectedIdentity: JSONObject,
        expectedEncryptionKey: String,
        id: Long?,
        profile: JSONObject?,
        registrationId: String?,
        now: Long,
    ): String {
        val keys = setOf("v", "challengeId", "action", "registryId", "issuerKeyId", "identity", "encryptionKey", "accountId", "registrationId", "profile", "issuedAt", "expiresAt")
        // All twelve fields are mandatory, and transcriptHash is the only optional extra.
        require(value.keySet().containsAll(keys) && (value.keySet() - keys - "transcriptHash").isEmpty() && number(value["v"]) == 2L && value.getString("action") == action && value.getString("issuerKeyId") == issuerKeyId)
        val identity = identityJson(value.getJSONObject("identity"))
        val expectedIdentityJson = identityJson(expectedIdentity)
        // Both sides are first normalized through identityJson, so the expected identity is
        // validated too.
        require(identity.keySet().all { identity.getString(it) == expectedIdentityJson.getString(it) })
        require(value.getString("encryptionKey") == expectedEncryptionKey)
        HomeCrypto.rawPublic(expectedEncryptionKey, exchange = true)
        // A null id requires a null accountId; otherwise accountId must be at least 1 and equal
        // id.
        val account = if (id == null) value.isNull("accountId") else number(value["accountId"], 1) == id
        require(account)
        require(if (registrationId == null) value.isNull("registrationId") else value.getString("registrationId") == registrationId)
        // Only the profile name is compared; avatarHash must be null in both the challenge and the
        // transcript.
        val encodedProfile = if (profile == null) value.isNull("profile") else value.getJSONObject("profile").keySet() == setOf("name", "avatarHash") &&
            value.getJSONObject("profile").getString("name") == profile.getString("name") && value.getJSONObject("profile").isNull("avatarHash")
        require(encodedProfile)
        val issuedAt = number(value["issuedAt"])
        val expiresAt = number(value["expiresAt"])
        // With now = 1000000, expiresAt must exceed 1000000, issuedAt may be at most 1060000,
        // which allows 60 s of clock skew, and the lifetime may be at most 300000 ms.
        require(expiresAt > now && issuedAt <= now + 60000 && expiresAt > issuedAt && expiresAt - issuedAt <= 300000)
        // The transcript takes action, issuer, keys, accountId, registrationId and profile from
        // local expected values, not from the received JSON. Only the two tokens and the times
        // come from the challenge, after validation.
        val transcript = HomeCrypto.ordered(
            "v" to 2,
            "challengeId" to token(value.getString("challengeId")),
            "action" to action,
            "registryId" to token(value.getString("registryId")),
            "issuerKeyId" to issuerKeyId,
            "identity" to linkedMapOf("deviceId" to identity.getString("deviceId"), "name" to identity.getString("name"), "publicKey" to identity.getString("publicKey")),
            "encryptionKey" to expectedEncryptionKey,
            "accountId" to id,
            "registrationId" to registrationId,
            "profile" to profile?.let { linkedMapOf("name" to it.getString("name"), "avatarHash" to null) },
            "issuedAt" to issuedAt,
            "expiresAt" to expiresAt,
        )
        val hash = HomeCrypto.hash("MouseAccountChallenge:v2:$transcript")
        // A supplied transcriptHash must equal the locally computed hash; if it is absent, the
        // local hash is still returned.
        require(!value.has("transcriptHash") || value.getString("transcriptHash") == hash)
        return hash
    }

    fun verifyCertificate(
        certificate: JSONObject,
        expectedDeviceId: String? = null,
        now: Long = System.currentTimeMillis(),
        allowExpired: Boolean = false,
    ): JSONObject {
        require(certificate.keySet() == setOf("claims", "signature"))
        val claims = certificate.getJSONObject("claims")
        require(claims.keySet() == setOf("v", "issuerKeyId", "registryId", "accountId", "deviceId", "publicKey", "encryptionKey", "name", "avatarHash", "issuedAt", "expiresAt") &&
            number(claims["v"]) == 2L && claims.getString("issuerKeyId") == issuerKeyId)
        val publicKey = claims.getString("publicKey")
        HomeCrypto.rawPublic(publicKey)
        HomeCrypto.rawPublic(claims.getString("encryptionKey"), exchange = true)
        val derivedDeviceId = HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(publicKey, 44))).take(32)
        // expectedDeviceId is optional; when given, it binds the certificate to that device.
        require(derivedDeviceId == claims.getString("deviceId") && (expectedDeviceId == null || derivedDeviceId == expectedDeviceId))
        val accountId = number(claims["accountId"], 1)
        val name = name(claims.getString("name"))
        // name() trims and normalizes, so equality requires the signed name to already be in
        // trimmed NFC form.
        require(name == claims.getString("name"))
        val avatarHash = if (claims.isNull("avatarHash")) null else claims.getString("avatarHash").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
        val issuedAt = number(claims["issuedAt"])
        val expiresAt = number(claims["expiresAt"])
        // allowExpired skips only the expiry check; the one day (86400000 ms) lifetime limit and
        // the skew limit still apply.
        require(issuedAt <= now + 60000 && expiresAt > issuedAt && expiresAt - issuedAt <= 86400000 && (allowExpired || expiresAt > now))
        val canonical = HomeCrypto.ordered(
            "v" to 2,
            "issuerKeyId" to issuerKeyId,
            "registryId" to token(claims.getString("registryId")),
            "accountId" to accountId,
            "deviceId" to derivedDeviceId,
            "publicKey" to publicKey,
            "encryptionKey" to claims.getString("encryptionKey"),
            "name" to name,
            "avatarHash" to avatarHash,
            "issuedAt" to issuedAt,
            "expiresAt" to expiresAt,
        )
        // The signature is checked over the rebuilt canonical text, UTF-8 encoded, so field order
        // and formatting come from here, not from the received JSON.
        require(HomeCrypto.verify(Peers.value(SERVER_PUBLIC_KEY), "MouseAccountCertificate:v2:$canonical".toByteArray(), certificate.getString("signature"))) { "Подпись Mouse ID не подтверждена" }
        // Parsing the canonical text returns only the validated, normalized claims.
        return JSONObject(canonical)
    }

    fun verifyOwn(value: JSONObject, identity: DeviceIdentity, now: Long = System.currentTimeMillis(), allowExpired: Boolean = false): JSONObject {
        val certificate = value.getJSONObject("certificate")
        val claims = verifyCertificate(certificate, identity.deviceId, now, allowExpired)
        val account = value.getJSONObject("account")
        // The account must have exactly these keys, and both certificate keys must be this
        // device's own.
        require(account.keySet() == setOf("id", "name", "avatar") && claims.getString("publicKey") == identity.publicKey &&
            claims.getString("encryptionKey") == identity.encryptionKey && number(account["id"], 1) == claims.getLong("accountId") &&
            account.getString("name") == claims.getString("name"))
        val avatarHash = if (account.isNull("avatar")) null else {
            val raw = account.getString("avatar")
            require(raw.startsWith("data:image/png;base64,"))
            // maxBytes caps the decoded avatar at 512 KiB.
            val bytes = HomeCrypto.un64(raw.substringAfter(','), maxBytes = 512 * 1024)
            // PNG signature, then an IHDR chunk whose width and height are 1..256.
            require(bytes.size >= 33 && bytes.take(8).toByteArray().contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)))
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            // The offsets are 8 for the chunk length, which must be 13, 12 for the type, 16 for
            // the width and 20 for the height, read big-endian as PNG stores them.
            require(buffer.getInt(8) == 13 && buffer.getInt(12) == 0x49484452 && buffer.getInt(16) in 1..256 && buffer.getInt(20) in 1..256)
            // The hash covers the whole decoded file and must match the certificate's avatarHash
            // below.
            HomeCrypto.hex(HomeCrypto.sha256(bytes))
        }
        require(if (avatarHash == null) claims.isNull("avatarHash") else claims.getString("avatarHash") == avatarHash)
        return claims
    }
}
