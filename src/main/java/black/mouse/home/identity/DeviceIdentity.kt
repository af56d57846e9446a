/*
 * Keeps this device's long-lived key material and uses it for identity, signatures and sealed
 * invitations. Two random 32-byte seeds are created once, saved as keys.json in SecureLocalStore
 * and loaded lazily under a shared lock. Each operation decodes a seed through seed() and zeroes
 * it afterwards. Public keys and the device id are recomputed on every access. Invitations are
 * sealed with a one-time ephemeral seed and opened with this device's x seed.
 */
package black.mouse.home.identity

import android.content.Context
import android.os.Build
import org.json.JSONObject

class DeviceIdentity(context: Context) {
    private val store = SecureLocalStore(context, "device-identity-v1")
    /**
     * Reuses stored seeds, or generates and writes both on first use; the companion lock stops two
     * instances in one process from each writing different seeds.
     */
    private val seeds by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { synchronized(LOCK) {
        store.readJson("keys.json", 8192) ?: JSONObject()
            .put("v", 1)
            .put("ed", HomeCrypto.b64(HomeCrypto.randomBytes(32)))
            .put("x", HomeCrypto.b64(HomeCrypto.randomBytes(32)))
            .also { store.writeJson("keys.json", it) }
    } }

    private fun seed(name: String): ByteArray {
        // Any extra or missing key, or a version other than 1, fails here before a seed is
        // decoded.
        require(seeds.keySet() == setOf("v", "ed", "x") && seeds.getInt("v") == 1)
        return HomeCrypto.un64(seeds.getString(name), 32)
    }

    val publicKey: String get() = seed("ed").let { try { HomeCrypto.publicEd(it) } finally { it.fill(0) } }
    val encryptionKey: String get() = seed("x").let { try { HomeCrypto.publicX(it) } finally { it.fill(0) } }
    /**
     * Hex SHA-256 of the decoded public key, cut to 32 characters (the first 16 digest bytes),
     * which is the shape context() demands.
     */
    val deviceId: String get() = HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(publicKey, 44))).take(32)

    fun identity(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("name", (Build.MODEL ?: "Android").replace(Regex("[\\p{Cntrl}]"), "").trim().take(80).ifBlank { "Android" })
        .put("publicKey", publicKey)

    fun sign(transcriptHash: String): String {
        // Only a 64-character lowercase hex hash is accepted, and it is prefixed with a fixed tag
        // that verify() rebuilds byte for byte.
        require(transcriptHash.matches(Regex("[a-f0-9]{64}")))
        return seed("ed").let { try { HomeCrypto.sign(it, "MouseFlashIdentity:v1:$transcriptHash".toByteArray(Charsets.UTF_8)) } finally { it.fill(0) } }
    }

    fun verify(identity: JSONObject, transcriptHash: String, signature: String): JSONObject {
        require(transcriptHash.matches(Regex("[a-f0-9]{64}")))
        val checked = AccountProof.identityJson(identity)
        // Failure throws instead of returning ok false, so callers only ever see ok true.
        require(HomeCrypto.verify(checked.getString("publicKey"), "MouseFlashIdentity:v1:$transcriptHash".toByteArray(Charsets.UTF_8), signature)) { "Подпись устройства не подтверждена" }
        return JSONObject().put("ok", true).put("deviceId", checked.getString("deviceId"))
    }

    fun sealInvitation(request: JSONObject): JSONObject {
        val recipientId = request.getString("recipientDeviceId")
        val recipientKey = request.getString("recipientEncryptionKey")
        val body = request.getJSONObject("payload")
        return sealInvitation(recipientId, recipientKey, body)
    }

    /**
     * A fresh ephemeral seed per call gives each envelope its own key; its public half travels in
     * the envelope so the recipient can derive the same key.
     */
    fun sealInvitation(recipientDeviceId: String, recipientEncryptionKey: String, payload: JSONObject): JSONObject {
        val ephemeral = HomeCrypto.randomBytes(32)
        val ephemeralPublic = HomeCrypto.publicX(ephemeral)
        val plain = HomeCrypto.json(payload).toByteArray(Charsets.UTF_8)
        // Matches the 12000-byte limit that openInvitation passes to HomeCrypto.open.
        require(plain.size <= 12000)
        // The recipient id and key salt the derivation; openInvitation mirrors it with its own
        // seed, id and key plus the ephemeral key.
        val key = invitationKey(ephemeral, recipientEncryptionKey, recipientDeviceId, recipientEncryptionKey)
        try { val packet = HomeCrypto.seal(key, plain, context(recipientDeviceId, recipientEncryptionKey, ephemeralPublic))
            return JSONObject().put("v", 1).put("ephemeralKey", ephemeralPublic).put("nonce", packet.getString("nonce")).put("ciphertext", packet.getString("ciphertext"))
        } finally { ephemeral.fill(0); key.fill(0); plain.fill(0) }
    }

    fun openInvitation(envelope: JSONObject): JSONObject {
        // The exact field set and size cap are checked before any key work.
        require(envelope.keySet() == setOf("v", "ephemeralKey", "nonce", "ciphertext") && envelope.getInt("v") == 1)
        require(envelope.toString().toByteArray(Charsets.UTF_8).size <= 16384)
        val ephemeralPublic = envelope.getString("ephemeralKey")
        val private = seed("x")
        // The private seed is zeroed right after derivation, before decryption starts.
        val key = try { invitationKey(private, ephemeralPublic, deviceId, encryptionKey) } finally { private.fill(0) }
        try { val plain = HomeCrypto.open(key, JSONObject().put("nonce", envelope.getString("nonce")).put("ciphertext", envelope.getString("ciphertext")), context(deviceId, encryptionKey, ephemeralPublic), 12000)
            try { return JSONObject(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
        } finally { key.fill(0) }
    }

    private fun context(id: String, key: String, ephemeral: String): String {
        // ordered keeps field order fixed, so sealing and opening build the same context string.
        require(id.matches(Regex("[a-f0-9]{32}")))
        return HomeCrypto.ordered("v" to 1, "recipientDeviceId" to id, "recipientEncryptionKey" to key, "ephemeralKey" to ephemeral)
    }
    private fun invitationKey(seed: ByteArray, peer: String, id: String, recipientKey: String): ByteArray {
        val shared = HomeCrypto.sharedX(seed, peer)
        // Salt is SHA-256 of id, newline, key; the info label is fixed, and the shared secret is
        // always zeroed.
        try { return HomeCrypto.hkdf(shared, HomeCrypto.sha256("$id\n$recipientKey".toByteArray(Charsets.UTF_8)), "MouseFlashInvite:v1".toByteArray(Charsets.UTF_8)) } finally { shared.fill(0) }
    }
    companion object { private val LOCK = Any() }
}
