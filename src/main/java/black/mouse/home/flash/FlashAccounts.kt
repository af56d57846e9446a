/*
 * Lets a signed-in account find its own other devices, send them sealed join invitations, and
 * receive, check and list invitations sent to this device. lookup verifies each device certificate
 * from the server and caches a short-lived choice per device. send, and the connection requests,
 * only reach a device still in that cache, so lookup must come first. incoming opens, verifies and
 * dedups invitations through the shared seen map, and both directions pass invite links through
 * parseInvite. Per-action rate windows live in rates, and contacts are stored per account in
 * shared preferences.
 */
package black.mouse.home.flash

import android.content.Context
import android.content.SharedPreferences
import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.AccountState
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeCrypto
import black.mouse.home.identity.keySet
import org.json.JSONArray
import org.json.JSONObject

internal class FlashAccounts(
  private val context: Context,
  private val repo: HomeAccountRepository,
  private val signal: SignalClient
) {
  // seen: envelope hash -> expiry, so a replayed invitation is dropped
  private val choices = mutableMapOf<String, JSONObject>(); private val seen = mutableMapOf<String, Long>()
  /**
   * The second lambda hands FlashConnections a deep copy of the cached choice for device d. It
   * fails unless that choice belongs to account l and has not expired.
   */
  private val rates = mutableMapOf<String, Long>(); private val connections = FlashConnections(context, repo, signal, { snapshot() }, { l, d ->
    (synchronized(choices) { choices[d]?.let { JSONObject(it.toString()) } } ?: error("Найдите устройство ещё раз.")).also { check(it.getLong("accountId") == l && it.getLong("expiresAt") > now()) { "Найдите устройство ещё раз." } }
  }, ::parseInvite)
  /**
   * TTL caps an invitation's lifetime at 300000 ms, both when sending and when accepting.
   */
  companion object { private const val TTL = 300000L; fun invalidateRequests() = FlashConnections.invalidate() }
  private fun now() = System.currentTimeMillis()
  /**
   * Returns true and opens a window of duration ms when no window for name is still running. For
   * example, after a lookup at t, another lookup before t+2000 gets false. The window is set
   * before the caller does any work, so a call that fails afterwards still uses it up.
   */
  private fun rate(name: String, duration: Long) = synchronized(rates) { if ((rates[name] ?: 0L) > now()) false else { rates[name] = now() + duration; true } }
  /**
   * Returns null when no certificate is stored. Otherwise the certificate must verify for this
   * device's id and carry this identity's signing and encryption keys, or require throws.
   */
  suspend fun snapshot(): JSONObject? {
    repo.initialize(); val certificate = repo.certificate() ?: return null
    val claims = AccountProof.verifyCertificate(certificate, repo.identity.deviceId)
    require(claims.getString("publicKey") == repo.identity.publicKey && claims.getString("encryptionKey") == repo.identity.encryptionKey)
    return JSONObject().put("accountId", claims.getLong("accountId")).put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("avatar", JSONObject.NULL).put("certificate", certificate)
  }
  suspend fun lookup(id: Long): JSONObject {
    require(id in 1..9007199254740991L); check(snapshot() != null) { "Войдите в Mouse ID, чтобы найти устройство." }
    check(rate("lookup", 2000)) { "Подождите немного перед повторным поиском." }
    val encoded = repo.request("GET", "/flash/devices/$id").getJSONArray("devices"); require(encoded.length() <= 32)
    // Choices from any earlier lookup are dropped, so only devices of the latest looked-up account
    // can be sent to.
    val devices = JSONArray(); synchronized(choices) { choices.clear() }
    repeat(encoded.length()) {
      try {
        val item = encoded.getJSONObject(it); val certificate = item.getJSONObject("certificate")
        // Each entry needs a valid certificate for its own deviceId, must belong to the requested
        // account and must not be this device. Any failure inside the try just skips that entry.
        val claims = AccountProof.verifyCertificate(certificate, item.getString("deviceId")); require(claims.getLong("accountId") == id && claims.getString("deviceId") != repo.identity.deviceId)
        // The display name is cut to 100 chars and stripped of control characters, with a default
        // when it is missing.
        val name = item.optString("name", "Устройство Mouse").take(100).filter { value -> !value.isISOControl() }
        // Missing capabilities mean files only. Otherwise there must be 1 or 2 distinct values,
        // each files or screen.
        val offered = item.optJSONArray("capabilities") ?: JSONArray().put("files"); require(offered.length() in 1..2)
        val capabilities = (0 until offered.length()).map { index -> offered.getString(index) }
        require(capabilities.toSet().size == capabilities.size && capabilities.all { capability -> capability == "files" || capability == "screen" })
        val value = JSONObject().put("accountId", id).put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("deviceName", name).put("avatar", JSONObject.NULL).put("certificate", certificate).put("capabilities", JSONArray(capabilities))
        // The cached copy adds the encryption key and an expiry at most 90 s from now, or earlier
        // if the certificate expires sooner. The returned entry carries neither.
        synchronized(choices) { choices[claims.getString("deviceId")] = JSONObject(value.toString()).put("expiresAt", minOf(now() + 90000L, claims.getLong("expiresAt"))).put("encryptionKey", claims.getString("encryptionKey")) }; devices.put(value)
      } catch (_: Exception) {}
    }
    return JSONObject().put("accountId", id).put("devices", devices)
  }
  suspend fun send(input: JSONObject): JSONObject {
    val own = snapshot() ?: error("Войдите в Mouse ID."); val id = input.getLong("accountId"); val device = input.getString("deviceId")
    check(rate("send", 3000)) { "Приглашение уже отправляется." }
    val choice = synchronized(choices) { choices[device] } ?: error("Найдите устройство ещё раз.")
    // The invite must parse and must be for the room this device hosts.
    require(choice.getLong("accountId") == id && choice.getLong("expiresAt") > now()); val invite = input.getString("invite"); val connection = parseInvite(invite)
    require(connection.getString("roomId") == signal.hostRoom())
    // The envelope expires at the earliest of now plus TTL, the invite's expiry and both
    // certificates' expiries. For example, issuedAt 1000 with an invite expiring at 200000 gives
    // 200000 when both certificates last longer.
    val issuedAt = now(); val expiresAt = minOf(issuedAt + TTL, connection.getLong("expiresAt"), own.getJSONObject("certificate").getJSONObject("claims").getLong("expiresAt"), choice.getJSONObject("certificate").getJSONObject("claims").getLong("expiresAt"))
    require(expiresAt > issuedAt)
    val plaintext = JSONObject(HomeCrypto.ordered("v" to 1, "invite" to invite, "fromCertificate" to own.getJSONObject("certificate"), "toDeviceId" to device, "issuedAt" to issuedAt, "expiresAt" to expiresAt))
    // The signature covers invitationHash of the fields above, which incoming recomputes on
    // receipt.
    plaintext.put("signature", repo.identity.sign(invitationHash(plaintext)))
    val envelope = repo.identity.sealInvitation(device, choice.getString("encryptionKey"), plaintext)
    val response = repo.request("POST", "/flash/invitations", JSONObject().put("recipientAccountId", id).put("recipientDeviceId", device).put("envelope", envelope))
    return response.put("peer", JSONObject().put("accountId", id).put("deviceId", device).put("name", choice.getString("name")).put("avatar", JSONObject.NULL))
  }
  /**
   * While the 30 s window runs, or when signed out, this answers locally with listening false and
   * makes no server call.
   */
  suspend fun presence(): Any? = if (!rate("presence", 30000) || snapshot() == null) JSONObject().put("ok", true).put("listening", false)
    else repo.request("PUT", "/flash/presence", JSONObject().put("capabilities", JSONArray().put("files")))
  suspend fun requestCreate(input: JSONObject): Any = connections.create(input)
  suspend fun requests(): JSONObject = connections.list()
  suspend fun requestDecision(input: JSONObject, purpose: String? = null): Any = connections.decision(input, purpose)
  suspend fun requestCancel(input: JSONObject): Any = connections.cancel(input)
  suspend fun requestPolicy(): Any = connections.policy()
  suspend fun requestBind(input: JSONObject, room: String, peer: JSONObject, purpose: String): Any = connections.bindSession(input, room, peer, purpose)
  suspend fun incoming(): JSONObject {
    val result = JSONArray(); if (!rate("incoming", 3000) || snapshot() == null) return JSONObject().put("invitations", result)
    val encoded = repo.request("GET", "/flash/invitations").getJSONArray("invitations"); require(encoded.length() <= 10)
    // Expired hashes are purged first, so the 128-entry cap counts only live ones.
    synchronized(seen) { seen.entries.removeAll { (_, value) -> value <= now() } }
    repeat(encoded.length()) {
      try {
        val item = encoded.getJSONObject(it); val envelope = item.getJSONObject("envelope")
        // The server-side expiry must be in the future and at most 360000 ms ahead.
        require(now() + 1 <= item.getLong("expiresAt") && item.getLong("expiresAt") <= now() + 360000L)
        // The hash of the envelope JSON is the replay key. Envelopes over 16384 bytes are skipped,
        // as are already-seen ones and every new one while 128 live hashes are stored.
        val hash = HomeCrypto.hash(HomeCrypto.json(envelope)); require(envelope.toString().toByteArray().size <= 16384 && synchronized(seen) { hash !in seen && seen.size < 128 })
        val plaintext = repo.identity.openInvitation(envelope)
        // The plaintext must hold exactly the seven fields send writes, at version 1.
        require(keySet(plaintext) == setOf("v", "invite", "fromCertificate", "toDeviceId", "issuedAt", "expiresAt", "signature") && plaintext.getInt("v") == 1)
        val issuedAt = plaintext.getLong("issuedAt"); val expiresAt = plaintext.getLong("expiresAt")
        // The invitation must be addressed to this device, issued no more than 60 s ahead,
        // unexpired, and live no longer than TTL.
        require(plaintext.getString("toDeviceId") == repo.identity.deviceId && issuedAt <= now() + 60000 && expiresAt > now() && expiresAt > issuedAt && expiresAt - issuedAt <= TTL)
        // The sender certificate must verify for the server-reported sender device and account,
        // and must not be this device's.
        val claims = AccountProof.verifyCertificate(plaintext.getJSONObject("fromCertificate"), item.getString("fromDeviceId")); require(claims.getLong("accountId") == item.getLong("fromAccountId") && claims.getString("deviceId") != repo.identity.deviceId)
        // Only deviceId and publicKey come from the certificate; the name is a fixed value for the
        // verify call.
        val verified = JSONObject().put("deviceId", claims.getString("deviceId")).put("name", "Mouse").put("publicKey", claims.getString("publicKey"))
        // parseInvite runs here only to reject malformed or stale invites, and its result is
        // discarded.
        repo.identity.verify(verified, invitationHash(plaintext), plaintext.getString("signature")); parseInvite(plaintext.getString("invite"))
        // The hash is recorded only after every check passes, and kept until the invitation's own
        // expiry.
        synchronized(seen) { seen[hash] = expiresAt }
        result.put(JSONObject().put("invitationId", item.getString("invitationId")).put("invite", plaintext.getString("invite")).put("expiresAt", expiresAt).put("peer", JSONObject().put("accountId", claims.getLong("accountId")).put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("avatar", JSONObject.NULL)))
      } catch (_: Exception) {}
    }
    return JSONObject().put("invitations", result)
  }
  /**
   * Checks that the certificate was issued for the identity's device and signing key, then returns
   * only the public peer fields.
   */
  fun verifyPeer(certificate: JSONObject, identity: JSONObject): JSONObject {
    val verifiedIdentity = AccountProof.identityJson(identity)
    val claims = AccountProof.verifyCertificate(certificate, verifiedIdentity.getString("deviceId")); require(claims.getString("publicKey") == verifiedIdentity.getString("publicKey"))
    return JSONObject().put("accountId", claims.getLong("accountId")).put("deviceId", claims.getString("deviceId")).put("name", claims.getString("name")).put("avatar", JSONObject.NULL)
  }
  /**
   * Contacts live in a preferences file per account id, or a guest file when there is none. The
   * cast throws if state is not an AccountState.
   */
  private fun contactPrefs(): SharedPreferences { val state = repo.state.value as AccountState; return context.getSharedPreferences("flash-contacts-${state.accountId ?: "guest"}", Context.MODE_PRIVATE) }
  /**
   * Missing or unparsable data yields an empty list.
   */
  fun contacts(): JSONArray = try { JSONArray(contactPrefs().getString("contacts", "[]")) } catch (_: Exception) { JSONArray() }
  fun removeContact(id: Long): JSONObject {
    val old = contacts(); val next = JSONArray(); repeat(old.length()) { if (old.getJSONObject(it).optLong("accountId") != id) next.put(old.getJSONObject(it)) }
    // commit writes synchronously, and check turns a failed write into an exception.
    check(contactPrefs().edit().putString("contacts", next.toString()).commit())
    return JSONObject().put("ok", true)
  }
  fun remember(peer: JSONObject) {
    if ((repo.state.value as AccountState).accountId == null) return
    // The new peer goes first, older entries with the same accountId are dropped, and the list is
    // capped at 100 entries.
    val old = contacts(); val next = JSONArray().put(peer); repeat(old.length()) { if (old.getJSONObject(it).optLong("accountId") != peer.getLong("accountId") && next.length() < 100) next.put(old.getJSONObject(it)) }
    check(contactPrefs().edit().putString("contacts", next.toString()).commit())
  }
  /**
   * The hash covers a fixed prefix plus the ordered fields without the signature, so sender and
   * receiver hash the same text.
   */
  private fun invitationHash(value: JSONObject) = HomeCrypto.hash("MouseFlashAccountInvite:v1:" + HomeCrypto.ordered("v" to 1, "invite" to value.getString("invite"), "fromCertificate" to value.getJSONObject("fromCertificate"), "toDeviceId" to value.getString("toDeviceId"), "issuedAt" to value.getLong("issuedAt"), "expiresAt" to value.getLong("expiresAt")))
  fun parseInvite(text: String): JSONObject {
    // Links are at most 8192 chars and must start with the mouse-flash join prefix.
    require(text.length <= 8192 && text.startsWith("mouse-flash://join#"))
    // The text after # goes through Wire.un64, utf8 and parse, with 6144 as the size limit given
    // to un64 and parse.
    val fields = Wire.parse(Wire.utf8(Wire.un64(text.substringAfter('#'), 1, 6144)), 6144)
    // The fields must be exactly these seven, at version 1, and the broker must equal the
    // signalling origin.
    Wire.keys(fields, "v", "broker", "roomId", "joinToken", "expiresAt", "secret", "attemptId"); require(Wire.integer(fields["v"]) == 1L && fields["broker"] == signal.origin())
    // roomId and attemptId are checked with Wire.un64 bounds of 16, and joinToken and secret with
    // 32. The results are discarded.
    listOf("roomId", "attemptId").forEach { Wire.un64(fields[it], 16, 16) }; listOf("joinToken", "secret").forEach { Wire.un64(fields[it], 32, 32) }
    // The expiry must be in the future and no more than 1860000 ms ahead.
    require(now() + 1 <= Wire.integer(fields["expiresAt"]) && Wire.integer(fields["expiresAt"]) <= now() + 1860000); return JSONObject(Wire.json(fields))
  }
}
