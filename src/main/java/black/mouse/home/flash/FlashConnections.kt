/*
 * Keeps a device-local signed journal of account-to-account connection requests and syncs it with
 * the server's request list. Every public call starts from the signed-in session returned by
 * snapshot, and live re-checks that session before and after each network call and journal write.
 * create signs and seals an outgoing request, decision answers an incoming one, and cancel
 * withdraws an outgoing one; all three journal first, then POST, then bind the returned row to the
 * journaled request. list merges verified server rows into the journal, and bindSession confirms
 * an accepted request and matches its invite to a room. Mutations share one Mutex, and fetch
 * results are cached briefly under a revision counter that invalidate bumps.
 */
package black.mouse.home.flash

import android.content.Context
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeCrypto
import black.mouse.home.identity.SecureLocalStore
import black.mouse.home.identity.keySet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

internal class FlashConnections(
    private val context: Context,
    private val repo: HomeAccountRepository,
    private val signal: SignalClient,
    private val snapshot: suspend () -> JSONObject?,
    private val choice: (Long, String) -> JSONObject,
    private val parseInvite: (String) -> JSONObject,
) {
    /**
     * Wall-clock milliseconds; all expiry comparisons and the two-second cache window use this
     * clock.
     */
    private fun now() = System.currentTimeMillis()

    /**
     * Throws when there is no session, and otherwise also runs live on it, so callers always get a
     * session that matches the active profile.
     */
    private suspend fun own(): JSONObject =
        (snapshot()
            ?: throw IllegalStateException("Войдите в Mouse ID для подключения по ID.")).also { live(it) }

    /**
     * Throws if the stored profile, the repository's account or its certificate no longer match
     * the session, which stops work begun under one account from finishing under another.
     */
    private fun live(session: JSONObject) {
        val profile = context.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE)
            .getString("profile", null)
        // For example, a session with accountId 7 passes only when the profile string is
        // "account-7", the repository state has accountId 7 and a certificate is present.
        if (profile != "account-${session.getLong("accountId")}" ||
            repo.state.value.accountId != session.getLong("accountId") ||
            repo.certificate() == null
        ) throw IllegalStateException("Подключение закрыто после смены Дома.")
    }

    /**
     * The journal namespace combines accountId and deviceId, so each account and device pair has
     * its own journal; the same string also serves as the fetch cache key.
     */
    private fun namespace(session: JSONObject) =
        "connection-requests-v1-${session.getLong("accountId")}-${session.getString("deviceId")}"

    /**
     * Reads the journal under JOURNAL_LOCK and returns a new map keyed by requestId; a missing
     * journal yields an empty map.
     */
    private fun readRecords(session: JSONObject): MutableMap<String, JSONObject> =
        synchronized(JOURNAL_LOCK) {
            val out = mutableMapOf<String, JSONObject>()
            SecureLocalStore(context, namespace(session)).readJson("requests.json", JOURNAL_LIMIT)?.let {
                // The header must have exactly these four keys and match the session's account and
                // device, so a journal from another identity fails with IllegalArgumentException
                // instead of being merged.
                require(it.keySet() == setOf("v", "accountId", "deviceId", "records") &&
                    it.getInt("v") == 1 &&
                    it.getLong("accountId") == session.getLong("accountId") &&
                    it.getString("deviceId") == session.getString("deviceId")
                )
                // A stored array longer than MAX_RECORDS is rejected outright, matching the limit
                // put enforces on write.
                val records = it.getJSONArray("records")
                require(records.length() <= MAX_RECORDS)
                for (index in 0 until records.length()) {
                    val record = records.getJSONObject(index)
                    val request = record.getJSONObject("request")
                    val requestId = FlashConnectionProof.requestId(request.getString("requestId"))
                    // The kind check runs before the expiry test, so even an expired record with
                    // an unknown kind makes the whole read fail.
                    require(record.getString("kind") in setOf("incoming", "outgoing"))
                    // Expired records are dropped; live duplicates are rejected.
                    if (AccountProof.number(request.get("expiresAt")) > now() &&
                        out.put(requestId, record) != null
                    ) throw IllegalArgumentException("Failed requirement.")
                }
            }
            out
        }

    /**
     * Read-modify-write of the whole journal; calling readRecords again while holding the lock is
     * allowed because JVM monitors are reentrant.
     */
    private fun put(session: JSONObject, record: JSONObject) = synchronized(JOURNAL_LOCK) {
        live(session)
        val records = readRecords(session)
        val requestId = FlashConnectionProof.requestId(record.getJSONObject("request").getString("requestId"))
        // Stores a copy made through serialization, so later changes to the caller's record object
        // do not alter the map being written.
        records[requestId] = JSONObject(record.toString())
        // The size check runs after insertion, so replacing an existing requestId never fails
        // here, while a 65th distinct live record does.
        if (records.size > MAX_RECORDS) throw IllegalStateException("Слишком много активных запросов. Дождитесь ответа или отмените прежний запрос.")
        val value = JSONObject().put("v", 1).put("accountId", session.getLong("accountId")).put("deviceId", session.getString("deviceId"))
            .put("records", JSONArray(records.values.toList()))
        // Same 2 MiB bound that readRecords passes as its read limit, so a journal that is written
        // can always be read back.
        require(value.toString().toByteArray(Charsets.UTF_8).size <= JOURNAL_LIMIT)
        SecureLocalStore(context, namespace(session)).writeJson("requests.json", value)
    }

    /**
     * Ties a server row to the signed request: same id and purpose, creation time near issue time,
     * and matching sender and recipient.
     */
    private fun bind(row: JSONObject, request: JSONObject, session: JSONObject, incoming: Boolean) {
        FlashConnectionProof.row(row)
        // Allows 60 seconds of skew either way: with issuedAt 100_000, a createdAt of 150_000
        // passes and 170_000 fails.
        require(row.getString("requestId") == request.getString("requestId") &&
            row.getString("purpose") == request.getString("purpose") &&
            row.getLong("createdAt") <= request.getLong("issuedAt") + 60_000L &&
            request.getLong("issuedAt") <= row.getLong("createdAt") + 60_000L
        )
        val from = request.getJSONObject("fromCertificate").getJSONObject("claims")
        require(row.getLong("fromAccountId") == from.getLong("accountId") &&
            row.getString("fromDeviceId") == from.getString("deviceId") &&
            row.getLong("recipientAccountId") == request.getLong("toAccountId") &&
            row.getString("recipientDeviceId") == request.getString("toDeviceId")
        )
        // An incoming row must be addressed to this device, and an outgoing row must come from it.
        require(if (incoming) {
            row.getLong("recipientAccountId") == session.getLong("accountId") &&
                row.getString("recipientDeviceId") == session.getString("deviceId")
        } else {
            row.getLong("fromAccountId") == session.getLong("accountId") &&
                row.getString("fromDeviceId") == session.getString("deviceId")
        })
    }

    /**
     * With expiresAt 0 the expiry test always passes for a positive expiry; owned additionally
     * requires the invite's room to be the room this device is currently hosting.
     */
    private fun invitation(text: String, owned: Boolean = false, expiresAt: Long = 0L): JSONObject {
        val invite = parseInvite(text)
        require(invite.getLong("expiresAt") >= expiresAt)
        if (owned) check(invite.getString("roomId") == signal.hostRoom()) { "Приглашение не относится к открытому подключению." }
        return invite
    }

    /**
     * Pairs the validated payload with the sender's verified certificate claims.
     */
    private data class Verified(val payload: JSONObject, val claims: JSONObject)

    /**
     * Checks, in order, the payload's structure, the sender's certificate, the current session,
     * the signature, the recipient and expiry bounds, and any invite. A response is also tied to
     * the original request.
     */
    private fun verified(
        value: JSONObject,
        session: JSONObject,
        response: Boolean = false,
        original: JSONObject? = null,
        recipient: JSONObject = session,
    ): Verified {
        val payload = FlashConnectionProof.validate(value, response)
        val cert = payload.getJSONObject("fromCertificate")
        /**
         * The claims come from the certificate, and the signature check below uses the key in
         * those claims, not anything else in the payload.
         */
        val claims = AccountProof.verifyCertificate(cert)
        live(session)
        /**
         * A request may not outlive the sender certificate that signed it.
         */
        require(payload.getLong("expiresAt") <= claims.getLong("expiresAt"))
        val identity = JSONObject().put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("publicKey", claims.getString("publicKey"))
        /**
         * Rebuilds a minimal identity from the certificate claims so the signature is checked
         * against the certified public key.
         */
        repo.identity.verify(identity, FlashConnectionProof.transcript(value, response), value.getString("signature"))
        /**
         * recipient defaults to the session; bindSession passes the peer instead when re-checking
         * this device's own response.
         */
        require(
            payload.getLong("toAccountId") == recipient.getLong("accountId") &&
                payload.getString("toDeviceId") == recipient.getString("deviceId") &&
                payload.getLong("expiresAt") <= recipient.getJSONObject("certificate")
                    .getJSONObject("claims").getLong("expiresAt")
        )
        /**
         * An embedded invite must stay valid at least until the payload expires.
         */
        if (!payload.isNull("invite")) invitation(payload.getString("invite"), expiresAt = payload.getLong("expiresAt"))
        /**
         * A response must echo the request's id, purpose and intent and carry its transcript hash.
         * It must be signed by the device the request was addressed to and expire no later than
         * the request.
         */
        if (response) {
            val request = requireNotNull(original)
            require(
                payload.getString("requestId") == request.getString("requestId") &&
                    payload.getString("purpose") == request.getString("purpose") &&
                    payload.getString("intent") == request.getString("intent") &&
                    payload.getString("requestHash") == FlashConnectionProof.transcript(request) &&
                    claims.getLong("accountId") == request.getLong("toAccountId") &&
                    claims.getString("deviceId") == request.getString("toDeviceId") &&
                    payload.getLong("expiresAt") <= request.getLong("expiresAt")
            )
        }
        return Verified(payload, claims)
    }

    /**
     * Accepts only a journaled outgoing record whose request this device signed with its current
     * keys, and returns that same object. create relies on this identity in its === test.
     */
    private fun outgoing(record: JSONObject?, session: JSONObject): JSONObject {
        val value = record ?: throw IllegalStateException("Исходный запрос подключения не найден.")
        require(value.getString("kind") == "outgoing")
        val request = value.getJSONObject("request")
        FlashConnectionProof.validate(request)
        // Passing the session's deviceId ties the certificate to this device.
        val cert = AccountProof.verifyCertificate(request.getJSONObject("fromCertificate"), session.getString("deviceId"))
        // Both the signing and encryption keys must equal the repository identity's current keys,
        // so records signed under replaced keys are rejected.
        require(cert.getLong("accountId") == session.getLong("accountId") &&
            cert.getString("publicKey") == repo.identity.publicKey &&
            cert.getString("encryptionKey") == repo.identity.encryptionKey &&
            request.getLong("expiresAt") <= cert.getLong("expiresAt")
        )
        // Verifies the stored signature against this device's own identity, which catches any
        // tampering with the journal.
        repo.identity.verify(repo.identity.identity(), FlashConnectionProof.transcript(request), request.getString("signature"))
        return value
    }

    /**
     * Returns the server policy, validated by FlashConnectionProof.policy, from a possibly cached
     * fetch.
     */
    suspend fun policy(): JSONObject {
        val session = own()
        return fetch(session).getJSONObject("policy").let(FlashConnectionProof::policy)
    }

    /**
     * Serialized by fetchLock. It returns a cached copy younger than two seconds from the same
     * revision, or fetches and validates a fresh list.
     */
    private suspend fun fetch(session: JSONObject): JSONObject {
        fetchLock.withLock {
            val cacheKey = namespace(session)
            // Two attempts: if invalidate runs during the first request, the result is dropped and
            // the loop fetches again once.
            repeat(2) {
                live(session)
                val startedRevision = repositoryRevision.get()
                // The window test also rejects negative ages: cached at 1_000, a read at 2_500
                // hits, while a clock moved back to 900 misses. The return leaves fetch directly
                // because withLock, repeat and let are inline.
                cache[cacheKey]
                    ?.takeIf { it.revision == startedRevision && now() - it.at in 0L..2_000L }
                    ?.let { return JSONObject(it.raw) }
                val response = repo.request("GET", "/connections/requests")
                live(session)
                // Each list is capped at MAX_RECORDS before any row is processed.
                require(response.getJSONArray("incoming").length() <= MAX_RECORDS &&
                    response.getJSONArray("outgoing").length() <= MAX_RECORDS)
                // The result is discarded, so this call only makes a malformed serverTime raise an
                // exception.
                AccountProof.number(response.get("serverTime"))
                FlashConnectionProof.policy(response.getJSONObject("policy"))
                // Only an unchanged repository generation stores the response, so in-flight reads cannot repopulate already-cleared profile data.
                if (repositoryRevision.get() == startedRevision) {
                    cache[cacheKey] = Cached(now(), startedRevision, response.toString())
                    return response
                }
            }
            // Reached only when the revision changed during both attempts.
            throw IllegalStateException("Список запросов изменился. Обновите его ещё раз.")
        }
    }

    /**
     * Builds the user-facing view: verified pending incoming requests and journaled outgoing
     * requests with their server status, plus the policy.
     */
    suspend fun list(): JSONObject {
        val session = own()
        val response = fetch(session)
        // The journal is read once, and new incoming records are added to this local map as well,
        // so a duplicate row later in the same response sees them.
        val stored = readRecords(session)
        val incoming = JSONArray()
        val outgoing = JSONArray()
        val incomingRows = response.getJSONArray("incoming")
        for (index in 0 until incomingRows.length()) {
            // Set just before the journal write, so any failure after that point is rethrown
            // instead of hiding a half-adopted row.
            var wrappedKeyAdoptedInThisOperation = false
            try {
                val row = FlashConnectionProof.row(incomingRows.getJSONObject(index))
                // Rows that are not pending or that have expired are skipped without opening their
                // envelopes.
                if (row.getString("status") != "pending" || row.getLong("expiresAt") <= now()) continue
                val envelope = row.getJSONObject("envelope")
                // Envelopes over 16 KiB are rejected before decryption.
                require(envelope.toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024)
                // The request is decrypted with this device's keys and then fully verified and
                // bound to its row.
                val request = repo.identity.openInvitation(envelope)
                val verified = verified(request, session)
                bind(row, request, session, true)
                val id = row.getString("requestId")
                // An id already in the journal must be an incoming record with an identical signed
                // transcript, so the server cannot swap the content behind a known id.
                val existing = stored[id]
                require(existing == null || (
                    existing.getString("kind") == "incoming" &&
                        FlashConnectionProof.transcript(existing.getJSONObject("request")) == FlashConnectionProof.transcript(request)
                    ))
                // Only row metadata is journaled; decision later re-binds against this stored row.
                val record = existing ?: JSONObject().put("kind", "incoming")
                    .put("request", request).put("row", FlashConnectionProof.rowMetadata(row))
                // Only a first sighting writes to the journal; later lists reuse the stored
                // record.
                if (existing == null) { wrappedKeyAdoptedInThisOperation = true; put(session, record); stored[id] = record }
                // The shown expiry is the earlier of the signed and server expiries: for 300_000
                // and 250_000, 250_000 is shown.
                incoming.put(JSONObject().put("requestId", id).put("purpose", request.getString("purpose"))
                    .put("intent", request.getString("intent"))
                    .put("expiresAt", minOf(request.getLong("expiresAt"), row.getLong("expiresAt")))
                    .put("peer", FlashConnectionProof.peer(verified.claims))
                    .also { item -> if (!request.isNull("invite")) item.put("invite", request.getString("invite")) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Unreadable rows are skipped unless this pass already wrote to the journal.
                if (wrappedKeyAdoptedInThisOperation) throw e
            }
        }
        // Outgoing rows are shown only if a matching signed record exists in this device's
        // journal; any other row throws and is skipped.
        val outgoingRows = response.getJSONArray("outgoing")
        for (index in 0 until outgoingRows.length()) {
            var serverProgressAdoptedInThisOperation = false
            try {
                val row = FlashConnectionProof.row(outgoingRows.getJSONObject(index))
                // outgoing throws when the record is missing, so unknown rows fall into the catch
                // and are skipped.
                val record = this.outgoing(stored[row.getString("requestId")], session)
                val request = record.getJSONObject("request")
                bind(row, request, session, false)
                // The target certificate saved at creation supplies the peer details, checked
                // against the addressed device and account.
                val recipient = record.getJSONObject("targetCertificate")
                val claims = AccountProof.verifyCertificate(recipient, request.getString("toDeviceId"))
                require(claims.getLong("accountId") == request.getLong("toAccountId"))
                var invite: String? = null
                var acceptedResponse: JSONObject? = null
                // Only accepted rows carry a response envelope, which is decrypted and verified
                // against the original request.
                if (row.getString("status") == "accepted") {
                    val envelope = row.getJSONObject("responseEnvelope")
                    require(envelope.toString().toByteArray(Charsets.UTF_8).size <= 16 * 1024)
                    val value = repo.identity.openInvitation(envelope)
                    val verified = verified(value, session, true, request)
                    invite = verified.payload.takeIf { !it.isNull("invite") }?.getString("invite")
                    acceptedResponse = value
                }
                // The journal is rewritten only when the server status changed or a new accepted
                // response has to be stored.
                val alreadyCurrent = record.optString("serverStatus") == row.getString("status") &&
                    (acceptedResponse == null || record.has("acceptedResponse"))
                if (!alreadyCurrent) {
                    serverProgressAdoptedInThisOperation = true
                    record.put("serverStatus", row.getString("status"))
                    acceptedResponse?.let { record.put("acceptedResponse", it) }
                    put(session, record)
                }
                // responseInvite is added only when the verified response carried an invite.
                outgoing.put(JSONObject().put("requestId", row.getString("requestId")).put("status", row.getString("status"))
                    .put("purpose", request.getString("purpose"))
                    .put("intent", request.getString("intent"))
                    .put("expiresAt", minOf(request.getLong("expiresAt"), row.getLong("expiresAt")))
                    .put("peer", FlashConnectionProof.peer(claims))
                    .also { item -> invite?.let { item.put("responseInvite", it) } })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (serverProgressAdoptedInThisOperation) throw e
            }
        }
        // A last session check stops a list assembled across an account change from being
        // returned.
        live(session)
        return JSONObject().put("incoming", incoming).put("outgoing", outgoing)
            .put("policy", response.getJSONObject("policy").let(FlashConnectionProof::policy))
    }

    /**
     * Holds the shared mutation lock for the whole call, including the network request.
     */
    suspend fun create(input: JSONObject): JSONObject = mutation.withLock {
        // Exactly accountId, deviceId, purpose and intent are required, and only invite may be
        // added.
        require(input.keySet().containsAll(setOf("accountId", "deviceId", "purpose", "intent")) &&
            (input.keySet() - setOf("accountId", "deviceId", "purpose", "intent", "invite")).isEmpty())
        val accountId = AccountProof.number(input.get("accountId"), 1L)
        val deviceId = FlashConnectionProof.deviceId(input.getString("deviceId"))
        val purpose = input.getString("purpose")
        val intent = input.getString("intent")
        require(purpose == "files" && intent in setOf("send", "receive"))
        val session = own()
        val peer = choice(accountId, deviceId)
        require(peer.getJSONArray("capabilities").let { values ->
            (0 until values.length()).any { values.getString(it) == purpose }
        })
        // A sender must include an invite, read with getString, which fails when it is missing; a
        // receiver must not include one.
        val invite = if (intent == "send") input.getString("invite") else null
        require(intent == "send" || !input.has("invite") || input.isNull("invite"))
        // An outgoing invite must belong to the room this device hosts.
        val parsed = invite?.let { invitation(it, owned = true) }
        val issuedAt = now()
        // Expiry is the earliest of five minutes ahead, both certificates and the invite. With
        // issuedAt 1_000_000 and this device's certificate ending at 1_200_000, the result is
        // 1_200_000.
        val expiresAt = minOf(
            issuedAt + 300_000L,
            session.getJSONObject("certificate").getJSONObject("claims").getLong("expiresAt"),
            peer.getJSONObject("certificate").getJSONObject("claims").getLong("expiresAt"),
            parsed?.getLong("expiresAt") ?: Long.MAX_VALUE,
        )
        // Fails when any of those bounds has already passed.
        require(expiresAt > issuedAt)
        // A still-pending identical request is resent instead of signing a new one.
        val existing = readRecords(session).values.firstOrNull { record ->
            runCatching {
                val request = record.getJSONObject("request")
                record.getString("kind") == "outgoing" && record.optString("serverStatus", "pending") == "pending" &&
                    request.getLong("toAccountId") == accountId && request.getString("toDeviceId") == deviceId &&
                    request.getString("purpose") == purpose &&
                    request.getString("intent") == intent &&
                    (if (request.isNull("invite")) null else request.getString("invite")) == invite &&
                    outgoing(record, session) === record
            }.getOrDefault(false)
        }
        // A new request gets a random 32-byte id and is signed over its transcript. It is then
        // sealed to the peer's encryption key and journaled before the POST, so a retry after a
        // failed send finds it and resends it.
        val record = existing ?: JSONObject()
            .put("v", 1).put("requestId", HomeCrypto.b64url(HomeCrypto.randomBytes(32)))
            .put("purpose", purpose).put("intent", intent)
            .put("fromCertificate", session.getJSONObject("certificate"))
            .put("toAccountId", accountId).put("toDeviceId", deviceId)
            .put("issuedAt", issuedAt).put("expiresAt", expiresAt)
            .put("invite", invite ?: JSONObject.NULL).also {
                // The signature covers every field put above, so fields must not be added to the
                // request after this point.
                it.put("signature", repo.identity.sign(FlashConnectionProof.transcript(it)))
            }.let { request ->
                JSONObject().put("kind", "outgoing").put("request", request)
                    .put("targetCertificate", peer.getJSONObject("certificate"))
                    .put("envelope", repo.identity.sealInvitation(
                        deviceId, peer.getString("encryptionKey"), request
                    ))
            }.also { put(session, it); live(session) }
        val request = record.getJSONObject("request")
        // Invalidated before and after the POST so that no cached list from either side of the
        // change is served.
        invalidate()
        val body = JSONObject().put("requestId", request.getString("requestId"))
            .put("recipientAccountId", accountId).put("recipientDeviceId", deviceId)
            .put("purpose", purpose)
            .put("envelope", record.getJSONObject("envelope"))
        // The server receives only the sealed envelope and routing fields, not the plaintext
        // request.
        val response = repo.request("POST", "/connections/requests", body)
        invalidate()
        live(session)
        AccountProof.number(response.get("serverTime"))
        val row = response.getJSONObject("request")
        bind(row, request, session, false)
        // The peer may have already accepted; the response is verified before it is journaled.
        if (row.getString("status") == "accepted") {
            val accepted = repo.identity.openInvitation(row.getJSONObject("responseEnvelope"))
            verified(accepted, session, true, request)
            record.put("acceptedResponse", accepted)
        }
        // The server status is journaled so list and bindSession can skip refetching.
        record.put("serverStatus", row.getString("status"))
        put(session, record)
        JSONObject().put("requestId", request.getString("requestId"))
            .put("status", row.getString("status"))
            .put("expiresAt", minOf(request.getLong("expiresAt"), row.getLong("expiresAt")))
            .put("peer", FlashConnectionProof.peer(
                peer.getJSONObject("certificate").getJSONObject("claims"),
            ))
            .put("policy", response.getJSONObject("policy").let(FlashConnectionProof::policy))
    }

    /**
     * Answers an incoming request. A repeated call with the same decision and invite resends the
     * stored response instead of signing a new one.
     */
    suspend fun decision(
        input: JSONObject,
        allowedPurpose: String? = null,
    ): JSONObject = mutation.withLock {
        require(input.keySet().containsAll(setOf("requestId", "decision")) &&
            (input.keySet() - setOf("requestId", "decision", "invite")).isEmpty())
        val requestId = FlashConnectionProof.requestId(input.getString("requestId"))
        // Any value other than accept or decline fails like a require.
        val accepted = when (input.getString("decision")) {
            "accept" -> true
            "decline" -> false
            else -> throw IllegalArgumentException("Failed requirement.")
        }
        val session = own()
        // When the id is unknown, runs list once so that a newly arrived request gets journaled,
        // then looks it up again.
        var record = readRecords(session)[requestId] ?: run { list(); readRecords(session)[requestId] }
            ?: throw IllegalStateException("Запрос истёк. Попросите новое приглашение.")
        require(record.getString("kind") == "incoming")
        val request = record.getJSONObject("request")
        val verified = verified(request, session)
        // Re-verifies the stored request and row, because the journal may be from an earlier
        // session.
        bind(record.getJSONObject("row"), request, session, true)
        // allowedPurpose only restricts accepting; declining is allowed for any purpose.
        if (accepted && allowedPurpose != null && request.getString("purpose") != allowedPurpose) {
            throw IllegalStateException("Откройте нужное окно подключения.")
        }
        // The first decision is journaled before it is sent, so a retry after a network failure
        // reuses the same signed response.
        if (!record.has("decision")) {
            // Works on a copy, so the map from readRecords is left unchanged until put writes the
            // record.
            record = JSONObject(record.toString()).put("decision", input.getString("decision"))
            if (accepted) {
                // When the requester wants to receive, the accepter supplies the invite; otherwise
                // none is allowed.
                val invite = if (request.getString("intent") == "receive") input.getString("invite") else null
                require(request.getString("intent") == "receive" ||
                    !input.has("invite") || input.isNull("invite")
                )
                val outgoingInvite = invite?.let { invitation(it, owned = true) }
                val issuedAt = now()
                // The response expires no later than the request, both certificates and the
                // invite.
                val expiresAt = minOf(
                    request.getLong("expiresAt"),
                    session.getJSONObject("certificate")
                        .getJSONObject("claims").getLong("expiresAt"),
                    verified.claims.getLong("expiresAt"),
                    outgoingInvite?.getLong("expiresAt") ?: Long.MAX_VALUE,
                )
                require(expiresAt > issuedAt)
                // The signed response carries the request's transcript hash and is addressed to
                // the requester's certified account and device.
                record.put(
                    "response",
                    JSONObject().put("v", 1).put("requestId", requestId)
                        .put("purpose", request.getString("purpose"))
                        .put("intent", request.getString("intent"))
                        .put("fromCertificate", session.getJSONObject("certificate"))
                        .put("toAccountId", verified.claims.getLong("accountId"))
                        .put("toDeviceId", verified.claims.getString("deviceId"))
                        .put("requestHash", FlashConnectionProof.transcript(request))
                        .put("issuedAt", issuedAt).put("expiresAt", expiresAt)
                        .put("invite", invite ?: JSONObject.NULL).also {
                            it.put(
                                "signature",
                                repo.identity.sign(FlashConnectionProof.transcript(it, true)),
                            )
                        },
                )
                // The response is sealed to the requester's certified encryption key.
                record.put(
                    "responseEnvelope",
                    repo.identity.sealInvitation(
                        verified.claims.getString("deviceId"),
                        verified.claims.getString("encryptionKey"),
                        record.getJSONObject("response"),
                    ),
                )
            } else {
                // A decline carries no invite and no signed response; the stored placeholder lets
                // a repeated decline pass the invite check below.
                require(!input.has("invite") || input.isNull("invite"))
                record.put("response", JSONObject().put("invite", JSONObject.NULL))
            }
            put(session, record); live(session)
        } else {
            // A replay must match the stored decision and invite; isNull is also true for an
            // absent key, so a missing invite matches a null one.
            require(record.getString("decision") == input.getString("decision"))
            val stored = record.getJSONObject("response")
            require((if (stored.isNull("invite")) null else stored.getString("invite")) ==
                (if (input.isNull("invite")) null else input.getString("invite"))
            )
        }
        invalidate()
        // A decline sends no envelope because it never had one.
        val body = JSONObject().put("decision", if (accepted) "accept" else "decline")
            .also { body ->
                if (record.has("responseEnvelope")) body.put("responseEnvelope", record.getJSONObject("responseEnvelope"))
            }
        val response = repo.request("POST", "/connections/requests/$requestId/decision", body)
        invalidate()
        live(session)
        AccountProof.number(response.get("serverTime"))
        val row = response.getJSONObject("request")
        // Checks that the returned row still belongs to the same request.
        bind(row, request, session, true)
        record.put("serverStatus", row.getString("status"))
        put(session, record)
        JSONObject().put("requestId", requestId).put("status", row.getString("status"))
            .put("policy", response.getJSONObject("policy").let(FlashConnectionProof::policy))
    }

    /**
     * Withdraws one of this device's outgoing requests; the input must hold exactly requestId.
     */
    suspend fun cancel(input: JSONObject): JSONObject = mutation.withLock {
        require(input.keySet() == setOf("requestId"))
        val requestId = FlashConnectionProof.requestId(input.getString("requestId"))
        val session = own()
        // Only a valid outgoing record signed by this device can be cancelled.
        val record = outgoing(readRecords(session)[requestId], session)
        invalidate()
        val response = repo.request("POST", "/connections/requests/$requestId/cancel", JSONObject())
        invalidate()
        live(session)
        AccountProof.number(response.get("serverTime"))
        val row = response.getJSONObject("request")
        bind(row, record.getJSONObject("request"), session, false)
        // The status is journaled, so a later create for the same peer signs a new request
        // instead of resending the withdrawn one.
        record.put("serverStatus", row.getString("status"))
        put(session, record)
        JSONObject().put("requestId", requestId).put("status", row.getString("status"))
            .put("policy", response.getJSONObject("policy").let(FlashConnectionProof::policy))
    }

    /**
     * Checks that an established session with a proven peer matches an accepted request and that
     * the request's invite points to the same room.
     */
    suspend fun bindSession(
        input: JSONObject,
        room: String,
        provenPeer: JSONObject,
        purpose: String,
    ): JSONObject = mutation.withLock {
        // The input must have exactly these three keys.
        require(input.keySet() == setOf("requestId", "peerDeviceId", "transcriptHash"))
        val requestId = FlashConnectionProof.requestId(input.getString("requestId"))
        val deviceId = FlashConnectionProof.deviceId(input.getString("peerDeviceId"))
        // Its return value is unused, so this call matters only through any exception it raises.
        Wire.hash(input.getString("transcriptHash"))
        val session = own()
        // Only requests already in this device's journal can be bound.
        var record = readRecords(session)[requestId]
            ?: throw IllegalStateException("Исходный запрос подключения не найден.")
        val request = record.getJSONObject("request")
        val peer: JSONObject
        val invite: String
        // The sender side needs the peer's accepted response; if it is not journaled yet, the
        // server is asked and the verified response is saved.
        if (record.getString("kind") == "outgoing") {
            outgoing(record, session)
            // Both the status and the stored response must be present to skip the server call.
            if (record.optString("serverStatus") != "accepted" || !record.has("acceptedResponse")) {
                val response = repo.request("GET", "/connections/requests/$requestId")
                live(session)
                val row = response.getJSONObject("request")
                bind(row, request, session, false)
                check(row.getString("status") == "accepted" && row.has("responseEnvelope")) { "Собеседник ещё не принял запрос." }
                val accepted = repo.identity.openInvitation(row.getJSONObject("responseEnvelope"))
                verified(accepted, session, true, request)
                record = JSONObject(record.toString()).put("serverStatus", "accepted")
                    .put("acceptedResponse", accepted)
                put(session, record)
            }
            // The stored response is re-verified every time, including one just fetched.
            val verified = verified(record.getJSONObject("acceptedResponse"), session, true, request)
            peer = verified.claims
            // The invite comes from whichever side was asked to provide it: the requester unless
            // the intent is receive.
            invite = if (request.getString("intent") != "receive") request.getString("invite")
            else verified.payload.getString("invite")
        } else if (
            record.getString("kind") == "incoming" && record.optString("decision") == "accept" && record.has("response")
        ) {
            // On the accepter side, verifies the incoming request, then its own response with the
            // requester as recipient.
            val verified = verified(request, session)
            peer = verified.claims
            // recipient is built from the request's sender so that the toAccountId, toDeviceId and
            // certificate expiry checks apply to the peer.
            this.verified(
                record.getJSONObject("response"), session, true, request,
                JSONObject().put("accountId", peer.getLong("accountId"))
                    .put("deviceId", peer.getString("deviceId"))
                    .put("certificate", request.getJSONObject("fromCertificate")),
            )
            // The accepter also needs the server to have recorded the acceptance before the
            // session is bound.
            if (record.optString("serverStatus") != "accepted") {
                val response = repo.request("GET", "/connections/requests/$requestId")
                live(session)
                val row = response.getJSONObject("request")
                bind(row, request, session, true)
                check(row.getString("status") == "accepted") { "Подтверждение запроса ещё не сохранено." }
                record = JSONObject(record.toString()).put("serverStatus", "accepted")
                put(session, record)
            }
            // When the intent is receive, this device supplied the invite in its response;
            // otherwise the requester's invite is used.
            invite = if (request.getString("intent") == "receive")
                record.getJSONObject("response").getString("invite") else request.getString("invite")
        } else {
            throw IllegalStateException("Сначала примите запрос подключения.")
        }
        // The peer proven on the live channel must be the certified peer of this request, for the
        // expected purpose.
        require(request.getString("purpose") == purpose &&
            peer.getString("deviceId") == deviceId &&
            peer.getString("publicKey") == provenPeer.getString("publicKey") &&
            peer.getLong("accountId") == provenPeer.getLong("accountId")
        )
        // The invite must remain valid until the earliest expiry among the request and any stored
        // responses.
        val bound = minOf(
            request.getLong("expiresAt"),
            record.optJSONObject("response")?.optLong("expiresAt", Long.MAX_VALUE) ?: Long.MAX_VALUE,
            record.optJSONObject("acceptedResponse")?.getLong("expiresAt") ?: Long.MAX_VALUE,
        )
        // Binding succeeds only when the invite's room is the one the session runs in.
        require(invitation(invite, expiresAt = bound).getString("roomId") == room)
        live(session)
        JSONObject().put("ok", true)
    }

    companion object {
        /**
         * Upper bound on journal records and on each server list.
         */
        private const val MAX_RECORDS = 64
        /**
         * 2 MiB bound on the serialized journal.
         */
        private const val JOURNAL_LIMIT = 2 * 1024 * 1024
        /**
         * A cached response: its fetch time, the revision it was read under, and the raw JSON.
         */
        private data class Cached(val at: Long, val revision: Long, val raw: String)
        /**
         * Serializes journal reads and writes across all instances in the process.
         */
        private val JOURNAL_LOCK = Any()
        // Shared by every instance so mutations never interleave.
        private val mutation = Mutex()
        /**
         * Serializes fetches so concurrent callers share one cached response.
         */
        private val fetchLock = Mutex()
        /**
         * Bumped by invalidate; a fetch stores its result only if the revision is unchanged.
         */
        private val repositoryRevision = AtomicLong()
        /**
         * Keyed by the journal namespace; holds serialized JSON so each hit returns a new object.
         */
        private val cache = ConcurrentHashMap<String, Cached>()

        // Drops cached request lists and makes in-flight fetches discard their results.
        fun invalidate() { repositoryRevision.incrementAndGet(); cache.clear() }
    }
}
