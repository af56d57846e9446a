/*
 * The Mouse ID account of this device. Sign-up (name and password) and sign-in (account number and
 * password) each run a challenge from the account server: the challenge is checked and hashed by
 * AccountProof against what this device expects, signed with the device key, and answered; the
 * reply's certificate and account record must verify as this device's own before they are stored
 * in SecureLocalStore with the session token. request() sends authorised JSON requests to the
 * server named by AccountProof.SERVER_ORIGIN (through the Peers setting) and turns error replies
 * into AccountException with the HTTP status. The state flow tells the screens who is signed in.
 */
package black.mouse.home.identity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import black.mouse.home.Peers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeAccountRepository(context: Context) {
    private val app = context.applicationContext
    val identity = DeviceIdentity(app)
    private val store = SecureLocalStore(app, "mouse-account-v1")
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutable
    /** The stored session: account, certificate and token; null for a guest. */
    @Volatile private var session: JSONObject? = null
    @Volatile private var loaded = false
    @Volatile private var privateMode = false

    /** Decodes the signed-in account's avatar; null while no account is signed in. */
    val media: Media? get() = session?.let { Media(it.getJSONObject("account").getLong("id")) }

    class Media(private val accountId: Long) {
        class Asset(val bitmap: Bitmap)

        fun localAsset(accountId: Long, avatar: String): Asset? {
            if (accountId != this.accountId || !avatar.startsWith("data:image/png;base64,")) return null
            val bytes = HomeCrypto.un64(avatar.substringAfter(','), maxBytes = 512 * 1024)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let(::Asset)
        }
    }

    suspend fun initialize() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (loaded) return@withLock
            val stored = store.readJson("session.json")
            if (stored != null) {
                // An expired certificate still names this device's account; the next profile
                // refresh renews it.
                AccountProof.verifyOwn(stored, identity, allowExpired = true)
                adopt(stored, stored.optString("recoveryCode").ifEmpty { null })
            }
            loaded = true
        }
    }

    fun certificate(): JSONObject? = session?.getJSONObject("certificate")

    /** A new account with this name and password; the reply carries its recovery code. */
    suspend fun signUp(name: String, password: CharArray): AccountResult = authenticate("register", null, AccountProof.name(name), password)

    suspend fun signIn(accountId: Long, password: CharArray): AccountResult = authenticate("login", accountId, null, password)

    private suspend fun authenticate(action: String, accountId: Long?, name: String?, password: CharArray): AccountResult =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                mutable.value = mutable.value.copy(busy = true, error = "")
                try {
                    val profile = name?.let { JSONObject().put("name", it).put("avatarHash", JSONObject.NULL) }
                    val registrationId = if (action == "register") HomeCrypto.b64url(HomeCrypto.randomBytes(32)) else null
                    val challenge = call("POST", "/account/challenge", JSONObject().put("action", action)
                        .put("identity", identity.identity()).put("encryptionKey", identity.encryptionKey)
                        .put("accountId", accountId ?: JSONObject.NULL).put("profile", profile ?: JSONObject.NULL)
                        .put("registrationId", registrationId ?: JSONObject.NULL), null)
                    val hash = AccountProof.challengeHash(challenge, action, identity, accountId, profile, registrationId, System.currentTimeMillis())
                    val reply = call("POST", "/account/$action", JSONObject().put("challengeId", challenge.getString("challengeId"))
                        .put("signature", identity.sign(hash)).put("password", String(password)), null)
                    val claims = AccountProof.verifyOwn(reply, identity)
                    require(accountId == null || claims.getLong("accountId") == accountId)
                    val recoveryCode = reply.optString("recoveryCode").ifEmpty { null }
                    val stored = JSONObject().put("account", reply.getJSONObject("account")).put("certificate", reply.getJSONObject("certificate"))
                        .put("token", AccountProof.token(reply.getString("token")))
                    recoveryCode?.let { stored.put("recoveryCode", it) }
                    store.writeJson("session.json", stored)
                    loaded = true
                    adopt(stored, recoveryCode)
                    AccountResult(claims.getLong("accountId"), claims.getString("name"), recoveryCode)
                } catch (error: Exception) {
                    mutable.value = mutable.value.copy(busy = false, error = userMessage(error))
                    throw error
                }
            }
        }

    private fun adopt(stored: JSONObject, recoveryCode: String?) {
        session = stored
        val account = stored.getJSONObject("account")
        val id = account.getLong("id")
        mutable.value = AccountState(id, account.getString("name"), "authenticated", "", recoveryCode, false, "account-$id",
            if (account.isNull("avatar")) null else account.getString("avatar"))
    }

    /** Ends the session on the server when it can be reached, and always on this device. */
    suspend fun signOut() = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching { if (session != null) call("POST", "/account/signout", JSONObject(), session) }
            store.delete("session.json")
            session = null
            mutable.value = AccountState()
        }
    }

    /** The recovery code has been written down: it is not shown again. */
    suspend fun acknowledgeRecovery() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = session ?: return@withLock
            current.remove("recoveryCode")
            store.writeJson("session.json", current)
            mutable.value = mutable.value.copy(recoveryCode = null)
        }
    }

    /** Reloads the account record and a fresh certificate for this device. */
    suspend fun refreshProfile(): AccountState = update(request("GET", "/account/profile"))

    /** Makes a catalog preset the account's avatar; the server keeps rare presets locked. */
    suspend fun selectAvatarPreset(avatar: HomeAvatar): AccountState {
        val bytes = withContext(Dispatchers.IO) { HomeAvatarCatalog.load(app).readImage(app, avatar) }
        return update(request("PUT", "/account/avatar", JSONObject().put("avatar", "data:image/png;base64," + HomeCrypto.b64(bytes))))
    }

    private suspend fun update(reply: JSONObject): AccountState = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = checkNotNull(session) { "Войдите в Mouse ID" }
            AccountProof.verifyOwn(reply, identity)
            require(reply.getJSONObject("account").getLong("id") == current.getJSONObject("account").getLong("id"))
            val stored = JSONObject(current.toString()).put("account", reply.getJSONObject("account")).put("certificate", reply.getJSONObject("certificate"))
            store.writeJson("session.json", stored)
            adopt(stored, mutable.value.recoveryCode)
            mutable.value
        }
    }

    /** While set, this repository sends nothing to the server. */
    fun setPrivateMode(value: Boolean) {
        privateMode = value
    }

    suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        initialize()
        call(method, path, body, session ?: throw AccountException("signed_out", "Войдите в Mouse ID", 401))
    }

    private fun call(method: String, path: String, body: JSONObject?, authorised: JSONObject?): JSONObject {
        if (privateMode) throw AccountException("private", "Mouse ID недоступен в инкогнито")
        val connection = URL(Peers.value(AccountProof.SERVER_ORIGIN) + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            authorised?.let { connection.setRequestProperty("Authorization", "Bearer " + it.getString("token")) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytesBounded(4 * 1024 * 1024), Charsets.UTF_8) }.orEmpty()
            val reply = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                throw AccountException(reply?.optString("error").orEmpty().ifEmpty { "http_$status" },
                    reply?.optString("message").orEmpty().ifEmpty { "Mouse ID ответил ошибкой $status" }, status, reply)
            }
            return reply ?: throw AccountException("invalid_reply", "Mouse ID прислал непонятный ответ", status)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun userMessage(error: Throwable): String = when (error) {
            is AccountException -> error.message
            is IOException -> "Нет связи с Mouse ID. Проверьте интернет."
            else -> error.message?.takeIf { it.isNotBlank() && it.length <= 200 } ?: "Не получилось. Попробуйте ещё раз."
        }
    }
}
