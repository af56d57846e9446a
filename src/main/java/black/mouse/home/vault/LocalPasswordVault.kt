/*
 * Keeps one profile's saved site logins in a single encrypted JSON record, vault.json, written
 * through SecureLocalStore. It also keeps a password-free index.json that can be read while the
 * vault is locked. A random 32-byte data key seals the login list. That key is stored wrapped by a
 * PBKDF2 key from the account password, by an Android Keystore key released only after a strong
 * biometric prompt, or by both. Public suspend methods run on the IO dispatcher under one mutex
 * and call load() before touching document or dataKey. Every unlock sets a five-minute expiry, and
 * lock() bumps a generation counter so that operations holding an older ticket are discarded
 * instead of installing or writing with a stale key.
 */
package black.mouse.home.vault

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import black.mouse.home.identity.HomeCrypto
import black.mouse.home.identity.SecureLocalStore
import black.mouse.home.identity.keySet
import java.net.URI
import java.security.KeyStore
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Локальный менеджер паролей. База хранится как одна зашифрованная запись,
 * ключ данных живёт только в памяти, авто-блокировка очищает ключ через 5 минут.
 */
class LocalPasswordVault(context: Context, val profileKey: String) {
    private val app = context.applicationContext
    /**
     * Storage is namespaced by profile key, so each profile has its own vault.json and index.json.
     */
    private val store = SecureLocalStore(app, "site-passwords-v1:$profileKey")
    private val mutex = Mutex()
    /**
     * Replaced as a whole on every change; updateState, lock and installKey are its writers, and
     * state exposes it read-only.
     */
    private val mutable = MutableStateFlow(VaultState())
    val state: StateFlow<VaultState> = mutable
    /**
     * Parsed vault.json, null until a vault exists. Writers build a copy, persist it and only then
     * assign it here, so it never holds unsaved content.
     */
    private var document: JSONObject? = null
    /**
     * The unwrapped 32-byte data key while unlocked; lock and installKey zero-fill it before
     * dropping or replacing it.
     */
    private var dataKey: ByteArray? = null
    /**
     * Keystore alias built from HomeCrypto.hash of the profile key, cut to 32 characters, so each
     * profile uses its own biometric key.
     */
    private val biometricAlias = "black.mouse.home.passwords.bio." + HomeCrypto.hash(profileKey).take(32)
    /**
     * Base label for sealed data. Call sites append :password, :payload or :biometric and use the
     * same string to seal and to open, so each blob is tied to both its profile and its role.
     */
    private val aad = "MouseHomePasswords:v1:$profileKey"
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting through sleep and ignores
     * wall-clock changes; it is 0 while locked.
     */
    private var expiresMonotonic = 0L
    /**
     * Incremented by every lock(). Operations capture it as a ticket at the start and refuse to
     * install a key or write once it has moved, because that means a lock happened in between.
     */
    @Volatile private var generation = 0L
    /**
     * Set only after vault.json is parsed and validated. A failed require leaves it false, so the
     * next call reads the file again.
     */
    private var loaded = false

    init {
        // Accepts account- followed by 1 to 16 digits with no leading zero, or guest- followed by
        // 1 to 80 letters, digits or hyphens. The key feeds the store name, the alias and the
        // label, so anything else is rejected at construction.
        require(Regex("""(?:account-[1-9][0-9]{0,15}|guest-[A-Za-z0-9-]{1,80})""").matches(profileKey))
    }

    private fun load() {
        if (loaded) return
        // Reads at most 32 MiB; null means this profile has no vault yet.
        val d = store.readJson("vault.json", 32 * 1024 * 1024)
        if (d != null) {
            // The top-level key set must match exactly. An extra or missing field, another
            // version, or a record for a different profile aborts loading.
            require(d.keySet() == setOf("v", "profile", "password", "biometric", "payload") &&
                d.getInt("v") == 1 && d.getString("profile") == profileKey
            )
            // At least one wrapping of the data key must exist, or the vault could never be
            // opened.
            require(!d.isNull("password") || !d.isNull("biometric"))
            if (!d.isNull("password")) {
                val password = d.getJSONObject("password")
                // Iterations must equal ITERATIONS exactly, so changing that constant makes
                // existing vaults fail to load.
                require(password.keySet() == setOf("kdf", "iterations", "salt", "box") &&
                    password.getString("kdf") == "pbkdf2-sha256" &&
                    password.getInt("iterations") == ITERATIONS
                )
                // Decoding with expected length 32 only validates the stored salt. The bytes are
                // wiped at once, and unlock decodes them again.
                HomeCrypto.un64(password.getString("salt"), 32).fill(0)
            }
            document = d
        }
        loaded = true
        updateState()
    }

    /**
     * Rebuilds state from document and dataKey. count defaults to the last published value, and
     * count and expiresAt are forced to 0 while locked. passwordBased is true when there is no
     * vault yet or the vault has a password wrapping, so a biometric-only guest vault reports
     * false.
     */
    private fun updateState(count: Int = mutable.value.count) {
        val d = document
        mutable.value = VaultState(
            configured = d != null,
            unlocked = dataKey != null,
            count = if (dataKey == null) 0 else count,
            biometricEnabled = d != null && !d.isNull("biometric"),
            expiresAt = if (dataKey == null) 0L else mutable.value.expiresAt,
            passwordBased = d == null || !d.isNull("password"),
        )
    }

    /**
     * Loads the vault and applies any pending expiry before reporting, so a caller who returns
     * after five idle minutes sees the vault locked.
     */
    suspend fun initialize(): VaultState = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            expire()
            mutable.value
        }
    }

    private fun expire() {
        // Runs at the start of every key access through check. Expiry is lazy: nothing runs on a
        // timer, and the key is dropped on the first use after the deadline.
        if (dataKey != null && SystemClock.elapsedRealtime() >= expiresMonotonic) lock()
    }

    /**
     * Runs without the mutex, so it can interrupt work in progress; bumping generation makes that
     * work's ticket stale.
     */
    @Synchronized fun lock() {
        generation += 1
        dataKey?.fill(0)
        dataKey = null
        expiresMonotonic = 0L
        mutable.value = mutable.value.copy(unlocked = false, count = 0, expiresAt = 0L)
    }

    /**
     * Returns the live key only if it has not expired and no lock happened since ticket was taken.
     * The default ticket is the current generation, which only checks that the vault is unlocked.
     */
    private fun check(ticket: Long = generation): ByteArray {
        expire()
        return (if (generation == ticket) dataKey else null)
            ?: throw IllegalStateException("Разблокируйте пароли с помощью пароля Mouse ID или отпечатка")
    }

    /**
     * Takes ownership of key. On a stale ticket the key is wiped and the action fails; otherwise
     * it replaces any previous key and wipes that one.
     */
    @Synchronized private fun installKey(key: ByteArray, count: Int, ticket: Long) {
        if (ticket != generation) {
            key.fill(0)
            throw IllegalStateException("Действие с паролями отменено")
        }
        dataKey?.fill(0)
        dataKey = key
        // Five minutes is 300000 ms. The monotonic deadline drives expiry, and the wall-clock
        // value in state is only for display.
        expiresMonotonic = SystemClock.elapsedRealtime() + 5 * 60_000L
        mutable.value = mutable.value.copy(count = count, expiresAt = System.currentTimeMillis() + 5 * 60_000L)
        updateState(count)
    }

    /**
     * Normalises the password to NFC so that the same text typed with composed or decomposed
     * characters gives the same key, then runs PBKDF2-HMAC-SHA256 for 256 bits. The 15 to 256
     * character rule is checked after normalisation. The password copy, the spec and the salt
     * argument are all wiped, so callers that still need the salt must pass a copy.
     */
    private fun derive(password: CharArray, salt: ByteArray): ByteArray {
        val canonical = Normalizer.normalize(String(password), Normalizer.Form.NFC).toCharArray()
        require(canonical.size in 15..256)
        val spec = PBEKeySpec(canonical, salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
            canonical.fill('\u0000')
            salt.fill(0)
        }
    }

    /** Создаёт хранилище только для основного аккаунта; если оно уже есть, открывает его тем же паролем. */
    suspend fun initializeFromVerifiedAccountPassword(password: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Only account profiles get a password wrapping; guest profiles go through
            // initializeGuestWithBiometrics.
            require(profileKey.startsWith("account-"))
            load()
            val ticket = generation
            // An existing vault is unlocked with the given password rather than replaced.
            if (document != null) {
                unlockLocked(password, ticket)
                return@withLock
            }
            val dataKey = HomeCrypto.randomBytes(32)
            val salt = HomeCrypto.randomBytes(32)
            // A copy is passed because derive wipes its salt argument, and the original is still
            // written into the record below.
            val wrapping = derive(password, salt.copyOf())
            try {
                val d = JSONObject()
                    .put("v", 1)
                    .put("profile", profileKey)
                    .put("password", JSONObject()
                        .put("kdf", "pbkdf2-sha256")
                        .put("iterations", ITERATIONS)
                        .put("salt", HomeCrypto.b64(salt))
                        .put("box", HomeCrypto.seal(wrapping, dataKey, aad + ":password")))
                    .put("biometric", JSONObject.NULL)
                    .put("payload", HomeCrypto.seal(dataKey, "[]".toByteArray(), aad + ":payload"))
                // Boolean check: aborts if a lock happened during derivation, before anything is
                // written.
                check(ticket == generation)
                store.writeJson("vault.json", d)
                document = d
                // installKey receives a copy because the finally block wipes dataKey. A new vault
                // starts with 0 entries and no index.json.
                installKey(dataKey.copyOf(), 0, ticket)
            } finally {
                dataKey.fill(0)
                wrapping.fill(0)
                salt.fill(0)
            }
        }
    }

    suspend fun unlock(password: CharArray) = withContext(Dispatchers.IO) {
        // The ticket is read inside the mutex, after any earlier operation has finished.
        mutex.withLock { load(); unlockLocked(password, generation) }
    }

    /**
     * Callers hold the mutex and have already loaded. Unwraps the data key with the
     * password-derived key, then proves it by decrypting and validating every row before
     * installing it. Every failure inside the try, whether a wrong key, corrupt rows or a stale
     * ticket, surfaces as the same IllegalArgumentException, and document is left untouched.
     */
    private fun unlockLocked(password: CharArray, ticket: Long) {
        val d = document ?: throw IllegalStateException("Войдите в Mouse ID, чтобы использовать его пароль для сохранённых входов")
        if (d.isNull("password")) {
            throw IllegalStateException("Этот гостевой профиль открывается системным отпечатком")
        }
        val entry = d.getJSONObject("password")
        val salt = HomeCrypto.un64(entry.getString("salt"), 32)
        val wrapping = derive(password, salt)
        var dataKey: ByteArray? = null
        try {
            dataKey = HomeCrypto.open(wrapping, entry.getJSONObject("box"),
                "$aad:password", 32)
            require(dataKey.size == 32)
            val rows = readRows(d, dataKey)
            check(ticket == generation)
            installKey(dataKey, rows.size, ticket)
            // Ownership has passed to installKey; clearing the local stops finally from wiping the
            // installed key.
            dataKey = null
        } catch (e: Exception) {
            throw IllegalArgumentException("Пароль Mouse ID не подходит к сохранённым входам. Данные не изменены.")
        } finally {
            wrapping.fill(0)
            dataKey?.fill(0)
        }
    }

    /**
     * Verifies the old password by a full unlock, then wraps the same data key under a new salt
     * and the new password. The payload and any biometric wrapping stay as they are, so saved
     * logins need no re-encryption.
     */
    suspend fun changeAccountPassword(oldPassword: CharArray, newPassword: CharArray) = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val ticket = generation
            unlockLocked(oldPassword, ticket)
            val dataKey = check(ticket)
            val salt = HomeCrypto.randomBytes(32)
            val wrapping = derive(newPassword, salt.copyOf())
            try {
                // Copied through its text form so that document changes only after the write
                // succeeds.
                val d = JSONObject(requireNotNull(document).toString())
                d.put("password", JSONObject()
                    .put("kdf", "pbkdf2-sha256")
                    .put("iterations", ITERATIONS)
                    .put("salt", HomeCrypto.b64(salt))
                    .put("box", HomeCrypto.seal(wrapping, dataKey, "$aad:password")))
                // Fails if a lock occurred during the slow derivation above.
                check(ticket)
                store.writeJson("vault.json", d)
                document = d
                updateState()
            } finally {
                salt.fill(0)
                wrapping.fill(0)
            }
        }
    }

    /**
     * Decrypts the payload, at most 24 MiB, and rebuilds the list. It requires at most MAX_ENTRIES
     * rows, exact field names, validate() passing on each row, and unique ids; any violation
     * throws and nothing is returned. The plaintext bytes are wiped on every path.
     */
    private fun readRows(d: JSONObject, dataKey: ByteArray): List<SiteLogin> {
        val payload = d.getJSONObject("payload")
        val plain = HomeCrypto.open(dataKey, payload, "$aad:payload", 24 * 1024 * 1024)
        try {
            val array = JSONArray(String(plain, Charsets.UTF_8))
            require(array.length() <= MAX_ENTRIES)
            val ids = HashSet<String>()
            return List(array.length()) { index ->
                val row = array.getJSONObject(index)
                require(row.keySet() == setOf("id", "origin", "formActionOrigin", "httpRealm", "username", "password"))
                SiteLogin(
                    row.getString("id"), row.getString("origin"),
                    if (row.isNull("formActionOrigin")) null else row.getString("formActionOrigin"),
                    if (row.isNull("httpRealm")) null else row.getString("httpRealm"),
                    row.getString("username"), row.getString("password"),
                ).also { validate(it); require(ids.add(it.id)) }
            }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Serialises, validates and seals the full list, replacing the payload. The ticket check comes
     * after sealing and before the write, so a lock in between discards the change. index.json is
     * rewritten only after vault.json has been saved.
     */
    private fun writeRows(rows: List<SiteLogin>, dataKey: ByteArray, ticket: Long) {
        require(rows.size <= MAX_ENTRIES)
        val payload = JSONArray().apply {
            rows.forEach { login ->
                validate(login)
                put(JSONObject()
                    .put("id", login.id)
                    .put("origin", login.origin)
                    .put("formActionOrigin", login.formActionOrigin ?: JSONObject.NULL)
                    .put("httpRealm", login.httpRealm ?: JSONObject.NULL)
                    .put("username", login.username)
                    .put("password", login.password))
            }
        }.toString().toByteArray(Charsets.UTF_8)
        try {
            val d = JSONObject(requireNotNull(document).toString())
            d.put("payload", HomeCrypto.seal(dataKey, payload, "$aad:payload"))
            check(ticket)
            store.writeJson("vault.json", d)
            document = d
            writeIndex(rows)
            updateState(rows.size)
        } finally {
            payload.fill(0)
        }
    }

    suspend fun list(origin: String? = null): List<SiteLogin> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Needs an unlocked vault, and each call decrypts the whole payload.
            load(); val key = check()
            readRows(requireNotNull(document), key)
                .filter { origin == null || it.origin == canonicalOrigin(origin) }
                .map(SiteLogin::metadata)
        }
    }

    /**
     * Writes the unencrypted lookup list: id, origin, username, form action and realm for each
     * row, but never the password.
     */
    private fun writeIndex(rows: List<SiteLogin>) {
        val index = JSONObject().put("v", 1).put("items", JSONArray().apply {
            rows.forEach { login -> put(JSONObject().put("id", login.id).put("origin", login.origin)
                .put("username", login.username)
                .put("formActionOrigin", login.formActionOrigin ?: JSONObject.NULL)
                .put("httpRealm", login.httpRealm ?: JSONObject.NULL))
            }
        })
        store.writeJson("index.json", index)
    }

    /** Читает только индекс без паролей; разблокировка для этого не нужна. */
    suspend fun metadataForOrigin(origin: String): List<SiteLogin> = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            val canonical = canonicalOrigin(origin)
            // Reads only the unencrypted index, so it works while locked. A missing index yields
            // an empty list, and a malformed one throws.
            val index = store.readJson("index.json", 8 * 1024 * 1024) ?: return@withContext emptyList()
            require(index.keySet() == setOf("v", "items") && index.getInt("v") == 1)
            val items = index.getJSONArray("items")
            require(items.length() <= MAX_ENTRIES)
            List(items.length()) { position ->
                val item = items.getJSONObject(position)
                require(item.keySet() == setOf("id", "origin", "username", "formActionOrigin", "httpRealm"))
                // Rows for other origins map to null and are dropped; matches carry an empty
                // password.
                item.takeIf { it.getString("origin") == canonical }?.let { row ->
                    SiteLogin(
                        row.getString("id"), canonical,
                        if (row.isNull("formActionOrigin")) null else row.getString("formActionOrigin"),
                        if (row.isNull("httpRealm")) null else row.getString("httpRealm"),
                        row.getString("username"), "",
                    )
                }
            }.filterNotNull()
        }
    }

    /** Возвращает один вход вместе с паролем. */
    suspend fun readForOrigin(id: String, origin: String): SiteLogin = withContext(Dispatchers.IO) {
        mutex.withLock {
            load()
            // single throws when no row, or more than one row, has this id and origin, so a login
            // cannot be read under a different site.
            readRows(requireNotNull(document), check()).single { it.id == id && it.origin == canonicalOrigin(origin) }
        }
    }

    suspend fun save(login: SiteLogin) = withContext(Dispatchers.IO) {
        mutex.withLock {
            load(); validate(login)
            val ticket = generation
            val key = check(ticket)
            val rows = readRows(requireNotNull(document), key).toMutableList()
            // A login is matched by origin, username, form action and realm, not by id. For
            // example, saving a new password for the same user on the same site overwrites that
            // row and keeps its stored id; the passed id is used only when a new row is appended.
            val existing = rows.indexOfFirst {
                it.origin == login.origin && it.username == login.username &&
                    it.formActionOrigin == login.formActionOrigin && it.httpRealm == login.httpRealm
            }
            if (existing >= 0) rows[existing] = rows[existing].copy(
                origin = login.origin,
                formActionOrigin = login.formActionOrigin,
                httpRealm = login.httpRealm,
                username = login.username,
                password = login.password,
            ) else rows += login
            writeRows(rows, key, ticket)
        }
    }

    suspend fun remove(id: String) = withContext(Dispatchers.IO) {
        mutex.withLock {
            load(); val ticket = generation
            val key = check(ticket)
            // Rewrites the vault and the index even when no row has this id.
            writeRows(readRows(requireNotNull(document), key).filterNot { it.id == id }, key, ticket)
        }
    }

    /**
     * True only when a strong-class biometric is enrolled and usable now.
     */
    fun biometricAvailable() =
        BiometricManager.from(app).canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Returns this profile's Keystore AES key, generating a fresh one when create is true, since a
     * key left from before may have been invalidated by a new enrolment. With create false, a
     * missing alias throws IllegalStateException with a message asking the user to unlock by
     * password and enable the fingerprint again.
     */
    private fun biometricKey(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (create) keyStore.deleteEntry(biometricAlias)
        if (!keyStore.containsAlias(biometricAlias)) {
            check(create) { "Системный ключ изменился. Разблокируйте паролем Mouse ID и включите отпечаток снова." }
            val spec = KeyGenParameterSpec.Builder(biometricAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .apply {
                    // A timeout of 0 on API 30+ and of -1 on older levels both require a fresh
                    // strong biometric authentication for every cipher operation. Invalidation on
                    // enrolment means that adding a fingerprint makes the key unusable.
                    if (Build.VERSION.SDK_INT >= 30) {
                        setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                    } else {
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(-1)
                    }
                }
                .build()
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply { init(spec) }.generateKey()
        }
        return keyStore.getKey(biometricAlias, null) as SecretKey
    }

    /** Показывает системный запрос отпечатка и возвращает разрешённый шифр. */
    private suspend fun authenticateCipher(activity: FragmentActivity, cipher: Cipher): Cipher =
        withContext(Dispatchers.Main) {
            // Suspends until the prompt ends. An unrecognised fingerprint does not resume it,
            // because onAuthenticationFailed is not overridden and the prompt stays open. Cancel
            // and the negative button arrive as errors and resume with IllegalStateException.
            suspendCancellableCoroutine<Cipher> { continuation ->
                val prompt = BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                            // Resumes with the cipher from the prompt result, now authorised for
                            // its single operation.
                            continuation.resume(result.cryptoObject!!.cipher!!)
                        }

                        override fun onAuthenticationError(code: Int, message: CharSequence) {
                            continuation.resumeWithException(IllegalStateException(message.toString()))
                        }
                    },
                )
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Быстрый доступ к паролям")
                    .setSubtitle("Подтвердите отпечаток")
                    .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Отмена")
                    .setConfirmationRequired(false)
                    .build()
                prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
                // If the coroutine is cancelled the prompt is dismissed, and any error from
                // dismissing it is ignored.
                continuation.invokeOnCancellation { runCatching { prompt.cancelAuthentication() } }
            }
        }

    /** Ключ данных оборачивается ключом Android Keystore, недоступным без актуального отпечатка. */
    suspend fun enableBiometrics(activity: FragmentActivity) {
        // The ticket is taken before the mutex. If a lock happens before or during the prompt,
        // check(ticket) fails and nothing is stored.
        val ticket = generation
        val (dataKey, cipher) = withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // Requires an unlocked vault. The key is copied because lock can wipe the live one
                // while the prompt is shown.
                check(biometricAvailable()); val dataKey = check(ticket).copyOf()
                // Encrypt mode without an IV lets the keystore pick a fresh 12-byte GCM nonce,
                // which is saved next to the ciphertext.
                dataKey to Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, biometricKey(true))
                    updateAAD("$aad:biometric".toByteArray(Charsets.UTF_8))
                }
            }
        }
        // The prompt runs with the mutex released, so other calls are not blocked on user input.
        try {
            val result = authenticateCipher(activity, cipher)
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    check(ticket)
                    val d = JSONObject(requireNotNull(document).toString())
                    d.put("biometric", JSONObject()
                        .put("nonce", HomeCrypto.b64(result.iv))
                        .put("ciphertext", HomeCrypto.b64(result.doFinal(dataKey))))
                    store.writeJson("vault.json", d)
                    document = d
                    updateState()
                }
            }
        } finally {
            dataKey.fill(0)
        }
    }

    /** Гостевой профиль защищается без пароля: случайный ключ данных оборачивается Keystore-ключом,
     * доступным только после подтверждения отпечатком. */
    suspend fun initializeGuestWithBiometrics(activity: FragmentActivity) {
        // Guests have no account password, so the vault is wrapped only by the biometric key and
        // password stays JSON null.
        require(profileKey.startsWith("guest-"))
        val ticket = generation
        withContext(Dispatchers.IO) {
            mutex.withLock {
                load()
                // Fails if this profile already has a vault.
                check(document == null)
                check(biometricAvailable()) { "Сначала настройте отпечаток устройства или войдите в Mouse ID" }
            }
        }
        val dataKey = HomeCrypto.randomBytes(32)
        try {
            val cipher = withContext(Dispatchers.IO) {
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, biometricKey(true))
                    updateAAD("$aad:biometric".toByteArray(Charsets.UTF_8))
                }
            }
            val result = authenticateCipher(activity, cipher)
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    // Re-checked after the prompt, because another call may have created a vault,
                    // or a lock may have happened, while the prompt was shown.
                    check(ticket == generation && document == null)
                    val d = JSONObject()
                        .put("v", 1)
                        .put("profile", profileKey)
                        .put("password", JSONObject.NULL)
                        .put("biometric", JSONObject()
                            .put("nonce", HomeCrypto.b64(result.iv))
                            .put("ciphertext", HomeCrypto.b64(result.doFinal(dataKey))))
                        .put("payload", HomeCrypto.seal(dataKey, "[]".toByteArray(),
                            "$aad:payload"))
                    store.writeJson("vault.json", d)
                    document = d
                    // Unlocks at once with an empty list. installKey owns the copy, and the
                    // original is wiped below.
                    installKey(dataKey.copyOf(), 0, ticket)
                }
            }
        } finally {
            dataKey.fill(0)
        }
    }

    /**
     * Builds a decrypt cipher from the stored nonce and a 128-bit tag, asks for a fingerprint,
     * then decrypts the 48-byte wrapped key to 32 bytes and proves it by reading every row before
     * installing it. It fails when the vault has no biometric wrapping or the keystore alias is
     * gone.
     */
    suspend fun unlockWithBiometrics(activity: FragmentActivity) {
        val ticket = generation
        val (cipher, encrypted) = withContext(Dispatchers.IO) {
            mutex.withLock {
                load(); val d = requireNotNull(document)
                val biometric = d.getJSONObject("biometric")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, biometricKey(false),
                        GCMParameterSpec(128, HomeCrypto.un64(biometric.getString("nonce"), 12)))
                    updateAAD("$aad:biometric".toByteArray(Charsets.UTF_8))
                }
                cipher to HomeCrypto.un64(biometric.getString("ciphertext"), 48)
            }
        }
        try {
            val result = authenticateCipher(activity, cipher)
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    val dataKey = result.doFinal(encrypted)
                    try {
                        require(dataKey.size == 32)
                        val rows = readRows(requireNotNull(document), dataKey)
                        // A lock during the prompt discards the unwrapped key.
                        check(ticket == generation)
                        installKey(dataKey.copyOf(), rows.size, ticket)
                    } finally {
                        dataKey.fill(0)
                    }
                }
            }
        } finally {
            encrypted.fill(0)
        }
    }

    companion object {
        /**
         * PBKDF2 round count; load() requires stored vaults to use exactly this value.
         */
        private const val ITERATIONS = 600_000
        /**
         * Row cap enforced when reading and writing the vault and when reading the index.
         */
        private const val MAX_ENTRIES = 10_000

        fun canonicalOrigin(value: String): String {
            val uri = URI(value)
            val scheme = uri.scheme?.lowercase()
            require(scheme in setOf("https", "http") && uri.rawUserInfo == null)
            val host = uri.host?.lowercase() ?: error("Недопустимый сайт")
            require(host.isNotBlank())
            val port = uri.port
            require(port == -1 || port in 1..65535)
            val defaultPort = port == -1 || scheme == "https" && port == 443 || scheme == "http" && port == 80
            return scheme + "://" + host + if (defaultPort) "" else ":$port"
        }

        /**
         * Checks a login before it is stored and each row read back from decrypted data. The id
         * must be exactly 36 characters of lowercase hex and hyphens, and the realm at most 2048
         * chars. The username may have at most 1024 chars and no control characters, and the
         * password 1 to 16384 chars with no NUL.
         */
        fun validate(login: SiteLogin) {
            require(login.id.matches(Regex("[a-f0-9-]{36}")))
            // Comparing with its own canonical form rejects input such as a trailing path or
            // uppercase host instead of rewriting it, and only https origins are accepted.
            require(login.origin == canonicalOrigin(login.origin) && login.origin.startsWith("https://")) {
                "Сохранение доступно только для HTTPS-сайтов"
            }
            login.formActionOrigin?.let {
                require(it == canonicalOrigin(it) && it.startsWith("https://"))
            }
            require(login.httpRealm == null || login.httpRealm.length <= 2048)
            require(login.username.length <= 1024 && login.password.length in 1..16384)
            require(!login.username.contains(Regex("[\\u0000-\\u001F\\u007F]")) && '\u0000' !in login.password)
        }
    }
}
