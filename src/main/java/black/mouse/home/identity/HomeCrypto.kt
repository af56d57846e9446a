/*
 * The app's cryptographic helpers. Keys travel as base64 of their X.509 SubjectPublicKeyInfo
 * (44 bytes for Ed25519 and X25519) and are derived from 32-byte seeds; signatures, agreement and
 * HKDF come from BouncyCastle, hashing and AES-GCM from the platform. Base64 input is decoded
 * strictly: it must be the canonical encoding of bytes within the bounds the caller gives. ordered
 * and json write canonical JSON text, the first in the order given, the second with sorted object
 * keys, so both sides of a signature or hash rebuild the same bytes.
 */
package black.mouse.home.identity

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

object HomeCrypto {
    private val random = SecureRandom()
    private val edPrefix = hexBytes("302a300506032b6570032100")
    private val xPrefix = hexBytes("302a300506032b656e032100")

    private fun hexBytes(value: String) = ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Hex SHA-256 of the text's UTF-8 bytes. */
    fun hash(text: String): String = hex(sha256(text.toByteArray(Charsets.UTF_8)))

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Decodes canonical base64 of exactly length bytes, or of at most maxBytes bytes. */
    fun un64(value: String, length: Int? = null, maxBytes: Int? = null): ByteArray {
        val bound = length ?: maxBytes
        require(bound == null || value.length <= (bound + 2) / 3 * 4) { "Слишком длинные данные" }
        val bytes = Base64.getDecoder().decode(value)
        require(b64(bytes) == value && (length == null || bytes.size == length) && (maxBytes == null || bytes.size <= maxBytes))
        return bytes
    }

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    /** The raw 32-byte key inside an encoded Ed25519 (or, with exchange, X25519) public key. */
    fun rawPublic(publicKey: String, exchange: Boolean = false): ByteArray {
        val encoded = un64(publicKey, 44)
        require(encoded.copyOf(12).contentEquals(if (exchange) xPrefix else edPrefix))
        return encoded.copyOfRange(12, 44)
    }

    fun publicEd(seed: ByteArray): String = b64(edPrefix + Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded)

    fun publicX(seed: ByteArray): String = b64(xPrefix + X25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded)

    fun sign(seed: ByteArray, message: ByteArray): String = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(seed, 0))
        update(message, 0, message.size)
        b64(generateSignature())
    }

    fun verify(publicKey: String, message: ByteArray, signature: String): Boolean = runCatching {
        Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(rawPublic(publicKey), 0))
            update(message, 0, message.size)
            verifySignature(un64(signature, 64))
        }
    }.getOrDefault(false)

    fun sharedX(seed: ByteArray, peer: String): ByteArray {
        val agreement = X25519Agreement().apply { init(X25519PrivateKeyParameters(seed, 0)) }
        return ByteArray(agreement.agreementSize).also {
            agreement.calculateAgreement(X25519PublicKeyParameters(rawPublic(peer, exchange = true), 0), it, 0)
        }
    }

    /** HKDF-SHA256 giving a 32-byte key. */
    fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray =
        ByteArray(32).also { HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(secret, salt, info)) }.generateBytes(it, 0, 32) }

    /** AES-256-GCM with a fresh 12-byte nonce, the text bound as associated data. */
    fun seal(key: ByteArray, plain: ByteArray, aad: String): JSONObject {
        val nonce = randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return JSONObject().put("nonce", b64(nonce)).put("ciphertext", b64(cipher.doFinal(plain)))
    }

    /** Opens what seal made with the same key and associated data; the plaintext is at most limit bytes. */
    fun open(key: ByteArray, packet: JSONObject, aad: String, limit: Int): ByteArray {
        require(keySet(packet) == setOf("nonce", "ciphertext"))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, un64(packet.getString("nonce"), 12)))
        cipher.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return cipher.doFinal(un64(packet.getString("ciphertext"), maxBytes = limit + 16))
    }

    /** A JSON object with the given keys in the given order. */
    fun ordered(vararg pairs: Pair<String, Any?>): String = json(linkedMapOf(*pairs))

    /** Canonical JSON: JSONObject keys sorted, maps in their own order, no spaces. */
    fun json(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is String -> quote(value)
        is Boolean -> value.toString()
        is Int, is Long, is Short, is Byte -> value.toString()
        is Number -> value.toDouble().also { require(it.isFinite()) }.let { if (it == Math.rint(it) && Math.abs(it) < 9.007199254740992E15) it.toLong().toString() else it.toString() }
        is JSONObject -> keySet(value).sorted().joinToString(",", "{", "}") { quote(it) + ":" + json(value.get(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { json(value.get(it)) }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { quote(it.key as String) + ":" + json(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
        else -> throw IllegalArgumentException("Unsupported JSON value")
    }

    private fun quote(text: String): String = buildString {
        append('"')
        for (c in text) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c == '\t' -> append("\\t")
            c == '\b' -> append("\\b")
            c == '\u000c' -> append("\\f")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}

/** A copy of the object's keys, safe to hold while the object changes. */
fun keySet(value: JSONObject): Set<String> = value.keys().asSequence().toCollection(LinkedHashSet())

@JvmName("ownKeySet")
fun JSONObject.keySet(): Set<String> = keySet(this)
