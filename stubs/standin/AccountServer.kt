/*
 * Stand-in for the Mouse ID account server, which can't be had here: an HTTP server on 127.0.0.1.
 * Sign-up, sign-in and sign-out are a plain stand-in (no sign-in service is rebuilt) that still
 * issues the challenges and device certificates AccountProof verifies, signed with this server's
 * own key (publicKey; the Peers setting makes the app trust it). Sync storage with revisions,
 * avatars with the two-devices achievement, the Flash device, presence and invitation endpoints
 * and connection requests between devices do the real work, with their state in memory.
 */
package standin

import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.HomeCrypto
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request reaches route through answer, which holds this object's lock, so the maps below
 * change one request at a time. The HTTP server starts as soon as the object is built, and stop
 * releases it.
 */
class AccountServer(avatarManifest: File) {
    /**
     * The status and code become the HTTP status and the "error" field of the reply. Any other
     * exception while routing becomes 400 bad_request.
     */
    private class Failure(val status: Int, val code: String, message: String) : Exception(message)

    /**
     * password holds the hex PBKDF2 output from stretch with this account's own 16-byte salt, and
     * login compares against it. The plain password is not kept.
     */
    private class Account(val id: Long, val name: String, val salt: ByteArray, val password: String) {
        var avatar: String? = null
        /** Every device that signed in, by device id: its identity and encryption key. */
        val devices = LinkedHashMap<String, JSONObject>()
        /**
         * revision counts accepted PUT /sync writes from 0. If two devices both read revision 3
         * and write, the first moves it to 4 and the second gets 409 conflict.
         */
        var revision = 0L
        var state: JSONObject? = null
        var updatedAt = 0L
    }

    /** A sealed invitation for deviceId, with the account and device that sent it. */
    private class Invitation(val id: String, val fromAccountId: Long, val fromDeviceId: String, val deviceId: String, val envelope: JSONObject, val expiresAt: Long)

    /** A connection request: the row both sides see, the sealed request and the sealed answer. */
    private class Connection(val row: JSONObject, val envelope: JSONObject) {
        var responseEnvelope: JSONObject? = null
    }

    /**
     * A fresh seed per server object. publicKey, issuerKeyId and every certificate signature
     * derive from it, so each instance is its own issuer.
     */
    private val seed = HomeCrypto.randomBytes(32)
    val publicKey: String = HomeCrypto.publicEd(seed)
    /**
     * issuerKeyId is the hex SHA-256 of the decoded public key. It goes into every challenge and
     * certificate.
     */
    private val issuerKeyId = HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(publicKey, 44)))
    private val registryId = HomeCrypto.b64url(HomeCrypto.randomBytes(32))
    /** Catalog presets by image digest: id and whether it is rare. */
    private val presets = JSONObject(avatarManifest.readText()).getJSONArray("items").let { items ->
        (0 until items.length()).map(items::getJSONObject).associate { it.getString("sha256") to (it.getString("presetId") to (it.getString("rarity") == "rare")) }
    }
    private val accounts = HashMap<Long, Account>()
    /**
     * Challenges by challengeId. signIn removes one on first use, whether or not the sign-in
     * succeeds.
     */
    private val challenges = HashMap<String, JSONObject>()
    /**
     * Bearer token to (account id, device id). A sign-in always adds a token, and sign-out removes
     * only the one presented.
     */
    private val tokens = HashMap<String, Pair<Long, String>>()
    /**
     * Device id to the time until which the device counts as present for /flash/devices.
     */
    private val present = HashMap<String, Long>()
    private val invitations = ArrayList<Invitation>()
    /**
     * Insertion order is kept, so GET lists requests in the order they were created.
     */
    private val connections = LinkedHashMap<String, Connection>()
    private var nextId = 1001L
    /**
     * Port 0 lets the system pick a free loopback port, and origin reads it back. The "/" context
     * catches every path, so routing happens in route.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> answer(exchange) }
        start()
    }

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    /**
     * An empty body is read as "{}", so GET requests still parse. A missing field, a failed
     * require or a bad number throws something other than Failure and ends as 400.
     */
    private fun answer(exchange: HttpExchange) {
        val (status, reply) = try {
            val body = exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.ifEmpty { "{}" }
            synchronized(this) { 200 to route(exchange.requestMethod, exchange.requestURI.path, JSONObject(body), exchange.requestHeaders.getFirst("Authorization")) }
        } catch (failure: Failure) {
            failure.status to JSONObject().put("error", failure.code).put("message", failure.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", "bad_request").put("message", "Некорректный запрос")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Challenge, register and login need no token. Every other path first needs an Authorization
     * token found in tokens.
     */
    private fun route(method: String, path: String, body: JSONObject, authorization: String?): JSONObject {
        val now = System.currentTimeMillis()
        when ("$method $path") {
            "POST /account/challenge" -> return challenge(body, now)
            "POST /account/register", "POST /account/login" -> return signIn(path.substringAfterLast('/'), body, now)
        }
        // No header looks up a null key and finds nothing, so the reply is 401 signed_out.
        val (account, deviceId) = tokens[authorization?.removePrefix("Bearer ")]?.let { (id, device) -> accounts.getValue(id) to device }
            ?: throw Failure(401, "signed_out", "Войдите в Mouse ID")
        return when {
            path == "/account/signout" && method == "POST" -> { tokens.remove(authorization!!.removePrefix("Bearer ")); JSONObject().put("ok", true) }
            path == "/account/profile" && method == "GET" -> profile(account, deviceId, now)
            // The avatar is checked and stored, then the profile is returned with a new
            // certificate whose avatarHash matches it.
            path == "/account/avatar" && method == "PUT" -> { avatar(account, body.getString("avatar")); profile(account, deviceId, now) }
            path == "/avatars" && method == "GET" -> access(account)
            path == "/sync" && method == "GET" -> envelope(account)
            path == "/sync" && method == "PUT" -> {
                // The client must send the revision it last read. Any other value is refused
                // without changing the state.
                if (body.getLong("revision") != account.revision) throw Failure(409, "conflict", "Настройки изменились на другом устройстве")
                account.revision++
                account.state = body.getJSONObject("state")
                account.updatedAt = now
                envelope(account)
            }
            // Presence lasts 60 seconds, so a device must PUT again within a minute to stay
            // listed.
            path == "/flash/presence" && method == "PUT" -> { present[deviceId] = now + 60_000; JSONObject().put("ok", true).put("listening", true) }
            // The account id is the last path segment. A non-number fails toLong and gives 400.
            // Only devices with a presence deadline later than now are listed, each with a freshly
            // signed certificate.
            path.startsWith("/flash/devices/") && method == "GET" -> {
                val target = accounts[path.substringAfterLast('/').toLong()] ?: throw Failure(404, "not_found", "Аккаунт не найден")
                JSONObject().put("devices", JSONArray(target.devices.values.filter { (present[it.getString("deviceId")] ?: 0) > now }.map {
                    JSONObject().put("deviceId", it.getString("deviceId")).put("name", it.getString("name"))
                        .put("certificate", certificate(target, it, now)).put("capabilities", JSONArray().put("files"))
                }))
            }
            // The recipient device must have signed in to the named account. The invitation
            // expires 5 minutes after it is posted.
            path == "/flash/invitations" && method == "POST" -> {
                val target = accounts[body.getLong("recipientAccountId")]
                val device = body.getString("recipientDeviceId")
                if (target == null || device !in target.devices) throw Failure(404, "not_found", "Устройство не найдено")
                invitations += Invitation(HomeCrypto.b64url(HomeCrypto.randomBytes(16)), account.id, deviceId, device, body.getJSONObject("envelope"), now + 300_000)
                JSONObject().put("ok", true).put("expiresAt", now + 300_000)
            }
            // Returns this device's unexpired invitations, then drops all of this device's
            // invitations and every expired one. Each invitation is therefore handed out at most
            // once.
            path == "/flash/invitations" && method == "GET" -> {
                val mine = invitations.filter { it.deviceId == deviceId && it.expiresAt > now }
                invitations.removeAll { it.deviceId == deviceId || it.expiresAt <= now }
                JSONObject().put("invitations", JSONArray(mine.map {
                    JSONObject().put("invitationId", it.id).put("fromAccountId", it.fromAccountId).put("fromDeviceId", it.fromDeviceId)
                        .put("envelope", it.envelope).put("expiresAt", it.expiresAt)
                }))
            }
            // Everything under this prefix, including ids and actions after it, is handled by
            // connectionRequests.
            path.startsWith("/connections/requests") -> connectionRequests(method, path.removePrefix("/connections/requests"), body, account, deviceId, now)
            else -> throw Failure(404, "not_found", "Нет такого адреса")
        }
    }

    /**
     * Every call first marks pending requests past expiresAt as expired. declinedTargetCount is
     * the number of distinct recipient devices that declined this device, so two declines from one
     * device count 1.
     */
    private fun connectionRequests(method: String, rest: String, body: JSONObject, account: Account, deviceId: String, now: Long): JSONObject {
        connections.values.forEach { if (it.row.getString("status") == "pending" && it.row.getLong("expiresAt") <= now) it.row.put("status", "expired").put("updatedAt", now) }
        val declined = connections.values.filter { it.row.getString("fromDeviceId") == deviceId && it.row.getString("status") == "declined" }
            .map { it.row.getString("recipientDeviceId") }.toSet().size
        val reply = JSONObject().put("serverTime", now).put("policy", JSONObject().put("codeOnlyUntil", 0).put("declinedTargetCount", declined))
        // The row is copied through its text, so the added envelopes never enter the stored row.
        // The sealed request goes only to the recipient, and the answer goes to whoever views it.
        fun view(connection: Connection) = JSONObject(connection.row.toString()).also { row ->
            if (row.getString("recipientDeviceId") == deviceId) row.put("envelope", connection.envelope)
            connection.responseEnvelope?.let { row.put("responseEnvelope", it) }
        }
        if (rest.isEmpty() && method == "GET") {
            return reply.put("incoming", JSONArray(connections.values.filter { it.row.getString("recipientDeviceId") == deviceId }.map(::view)))
                .put("outgoing", JSONArray(connections.values.filter { it.row.getString("fromDeviceId") == deviceId }.map(::view)))
        }
        // The client chooses requestId. A second POST with the same id gets 409 duplicate, even
        // after the first has expired.
        if (rest.isEmpty() && method == "POST") {
            val target = accounts[body.getLong("recipientAccountId")]
            val recipient = body.getString("recipientDeviceId")
            if (target == null || recipient !in target.devices) throw Failure(404, "not_found", "Устройство не найдено")
            val id = body.getString("requestId")
            if (id in connections) throw Failure(409, "duplicate", "Такой запрос уже отправлен")
            val row = JSONObject().put("requestId", id).put("purpose", body.getString("purpose")).put("status", "pending")
                .put("fromAccountId", account.id).put("fromDeviceId", deviceId).put("recipientAccountId", target.id)
                .put("recipientDeviceId", recipient).put("createdAt", now).put("expiresAt", now + 300_000).put("updatedAt", now)
            connections[id] = Connection(row, body.getJSONObject("envelope"))
            return reply.put("request", view(connections.getValue(id)))
        }
        // The id is the first segment after the prefix: "/abc/decision" looks up "abc".
        val connection = connections[rest.removePrefix("/").substringBefore('/')] ?: throw Failure(404, "not_found", "Запрос не найден")
        val row = connection.row
        val recipient = row.getString("recipientDeviceId") == deviceId
        val sender = row.getString("fromDeviceId") == deviceId
        when {
            // Only the recipient may decide, and only while pending. Any decision other than
            // "accept" declines, and responseEnvelope is read only on accept.
            rest.endsWith("/decision") && method == "POST" && recipient -> {
                if (row.getString("status") != "pending") throw Failure(409, "not_pending", "Запрос уже закрыт")
                val accept = body.getString("decision") == "accept"
                if (accept) connection.responseEnvelope = body.getJSONObject("responseEnvelope")
                row.put("status", if (accept) "accepted" else "declined").put("updatedAt", now)
            }
            // Only the sender may cancel. A request that is no longer pending is left as it is and
            // still returned.
            rest.endsWith("/cancel") && method == "POST" && sender -> {
                if (row.getString("status") == "pending") row.put("status", "cancelled").put("updatedAt", now)
            }
            // A GET by either party returns the request. Any other device or action gets 404, not
            // a separate refusal.
            method == "GET" && (sender || recipient) -> {}
            else -> throw Failure(404, "not_found", "Запрос не найден")
        }
        return reply.put("request", view(connection))
    }

    /**
     * accountId, registrationId and profile are copied as sent. body.get throws on a missing key,
     * so the client must send them, as JSON null where absent. The challenge is valid for 2
     * minutes.
     */
    private fun challenge(body: JSONObject, now: Long): JSONObject {
        val action = body.getString("action")
        require(action == "register" || action == "login")
        val challenge = JSONObject().put("v", 2).put("challengeId", HomeCrypto.b64url(HomeCrypto.randomBytes(32))).put("action", action)
            .put("registryId", registryId).put("issuerKeyId", issuerKeyId).put("identity", AccountProof.identityJson(body.getJSONObject("identity")))
            .put("encryptionKey", body.getString("encryptionKey")).put("accountId", body.get("accountId")).put("registrationId", body.get("registrationId"))
            .put("profile", body.get("profile")).put("issuedAt", now).put("expiresAt", now + 120_000)
        challenges[challenge.getString("challengeId")] = challenge
        return challenge
    }

    /**
     * action is the last path segment, "register" or "login", and must match the action the
     * challenge was issued for.
     */
    private fun signIn(action: String, body: JSONObject, now: Long): JSONObject {
        val challenge = challenges.remove(body.getString("challengeId")) ?: throw Failure(401, "challenge_expired", "Запрос устарел. Попробуйте ещё раз.")
        require(challenge.getString("action") == action)
        val identity = challenge.getJSONObject("identity")
        val accountId = if (challenge.isNull("accountId")) null else challenge.getLong("accountId")
        val profile = if (challenge.isNull("profile")) null else challenge.getJSONObject("profile")
        val hash = AccountProof.challengeHash(challenge, action, identity, challenge.getString("encryptionKey"), accountId, profile,
            if (challenge.isNull("registrationId")) null else challenge.getString("registrationId"), now)
        // The device signs the recomputed challenge hash behind a fixed prefix. The identity's
        // publicKey must verify it.
        if (!HomeCrypto.verify(identity.getString("publicKey"), "MouseFlashIdentity:v1:$hash".toByteArray(Charsets.UTF_8), body.getString("signature"))) {
            throw Failure(401, "bad_signature", "Подпись устройства не подтверждена")
        }
        val password = body.getString("password")
        val reply = JSONObject()
        val account = if (action == "register") {
            // A new password needs at least 15 characters. The recovery code is four 3-byte hex
            // groups joined by '-': 6 hex digits each, 27 characters in all.
            if (password.length < 15) throw Failure(400, "weak_password", "Пароль должен быть не короче 15 символов")
            val salt = HomeCrypto.randomBytes(16)
            // Registering needs a profile in the challenge. Without one, profile!! throws and the
            // reply is 400.
            Account(nextId++, profile!!.getString("name"), salt, stretch(password, salt)).also {
                accounts[it.id] = it
                reply.put("recoveryCode", List(4) { HomeCrypto.hex(HomeCrypto.randomBytes(3)) }.joinToString("-"))
            }
        } else {
            val account = accounts[accountId]
            // An unknown account and a wrong password give the same 401.
            if (account == null || stretch(password, account.salt) != account.password) throw Failure(401, "wrong_password", "Неверный номер или пароль")
            account
        }
        // The device record is its identity plus the challenge's encryption key. Signing in again
        // with the same deviceId replaces it, so the device count does not grow.
        val device = JSONObject(identity.toString()).put("encryptionKey", challenge.getString("encryptionKey"))
        account.devices[device.getString("deviceId")] = device
        val token = HomeCrypto.b64url(HomeCrypto.randomBytes(32))
        tokens[token] = account.id to device.getString("deviceId")
        val profileReply = profile(account, device.getString("deviceId"), now)
        return reply.put("account", profileReply.getJSONObject("account")).put("certificate", profileReply.getJSONObject("certificate")).put("token", token)
    }

    /**
     * PBKDF2-HMAC-SHA256 with 10,000 iterations and a 256-bit output, giving 64 hex characters.
     */
    private fun stretch(password: String, salt: ByteArray): String =
        HomeCrypto.hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded)

    private fun profile(account: Account, deviceId: String, now: Long) = JSONObject()
        .put("account", JSONObject().put("id", account.id).put("name", account.name).put("avatar", account.avatar ?: JSONObject.NULL))
        .put("certificate", certificate(account, account.devices.getValue(deviceId), now))

    /**
     * Hashes the decoded bytes after the first comma of a data URL, with un64's maxBytes set to
     * 512 KiB. No avatar gives null.
     */
    private fun avatarHash(avatar: String?) = avatar?.let { HomeCrypto.hex(HomeCrypto.sha256(HomeCrypto.un64(it.substringAfter(','), maxBytes = 512 * 1024))) }

    /**
     * A certificate is valid for 24 hours (86,400,000 ms) from now. The signature covers a fixed
     * prefix plus the text of the same canonical claims that go into "claims".
     */
    private fun certificate(account: Account, device: JSONObject, now: Long): JSONObject {
        val canonical = HomeCrypto.ordered(
            "v" to 2, "issuerKeyId" to issuerKeyId, "registryId" to registryId, "accountId" to account.id,
            "deviceId" to device.getString("deviceId"), "publicKey" to device.getString("publicKey"),
            "encryptionKey" to device.getString("encryptionKey"), "name" to account.name, "avatarHash" to avatarHash(account.avatar),
            "issuedAt" to now, "expiresAt" to now + 86_400_000,
        )
        return JSONObject().put("claims", JSONObject(canonical))
            .put("signature", HomeCrypto.sign(seed, "MouseAccountCertificate:v2:$canonical".toByteArray()))
    }

    /** Rare presets unlock once the account has been used on two devices. */
    private fun earned(account: Account) = account.devices.size >= 2

    /**
     * Common presets are always unlocked, and rare ones only once earned. Progress is capped at 2:
     * one device gives progress 1 with unlocked false.
     */
    private fun access(account: Account) = JSONObject().put("schemaVersion", 1).put("collection", "mouse-home-avatars-v1")
        .put("unlockedPresetIds", JSONArray(presets.values.filter { (_, rare) -> !rare || earned(account) }.map { it.first }))
        .put("achievements", JSONArray().put(JSONObject().put("id", "two-devices").put("unlocked", earned(account))
            .put("progress", minOf(account.devices.size, 2)).put("target", 2)))

    /**
     * Only PNG data URLs are accepted. An image is known only if its digest matches a catalog
     * entry, and a rare one gives 403 until the account has two devices.
     */
    private fun avatar(account: Account, avatar: String) {
        require(avatar.startsWith("data:image/png;base64,"))
        val (_, rare) = presets[avatarHash(avatar)] ?: throw Failure(400, "unknown_avatar", "Такого Мауса нет в каталоге")
        if (rare && !earned(account)) throw Failure(403, "avatar_locked", "Этот Маус откроется, когда вы войдёте со второго устройства")
        account.avatar = avatar
    }

    /**
     * Before any write this is revision 0, state null and updatedAt 0.
     */
    private fun envelope(account: Account) = JSONObject().put("revision", account.revision)
        .put("state", account.state ?: JSONObject.NULL).put("updatedAt", account.updatedAt)
}
