/*
 * Keeps named byte entries encrypted in app-private storage that is excluded from backup, with
 * each entry scoped to a namespace. write encrypts with an AES-256-GCM key in the Android
 * Keystore, stores the nonce and ciphertext in a versioned JSON envelope, and commits it
 * atomically; read reverses these steps. Key lookup and creation share one lock across all
 * instances, while reads, writes and deletes lock each instance. Plaintext and envelope buffers
 * are zeroed after use.
 */
package black.mouse.home.identity

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureLocalStore(context: Context, private val namespace: String) {
    private val directory = File(context.noBackupFilesDir, "mouse-secure").apply { mkdirs() }
    private val alias = "black.mouse.home.os." + HomeCrypto.hash(namespace).take(32)

    /**
     * Only write passes create=true. read passes false, so a missing key makes it throw
     * IllegalStateException rather than create a new key that could not open existing envelopes.
     */
    private fun key(create: Boolean): SecretKey = synchronized(KEY_LOCK) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias(alias)) {
            check(create) { "Системный ключ недоступен. Данные сохранены." }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            )
            generator.generateKey()
        }
        store.getKey(alias, null) as SecretKey
    }

    private fun file(name: String): AtomicFile {
        // Names must be 1 to 100 letters, digits, underscores, dots or dashes, so they cannot
        // contain a path separator. The namespace-hash prefix keeps namespaces that share the
        // directory apart.
        require(Regex("[A-Za-z0-9_.-]{1,100}").matches(name))
        return AtomicFile(File(directory, HomeCrypto.hash(namespace).take(24) + "-" + name))
    }

    @Synchronized fun read(name: String, limit: Int = 3_145_728): ByteArray? {
        val declared = file(name)
        // AtomicFile may leave a ".bak" copy during a write, so the entry counts as present if
        // either file exists.
        if (!declared.baseFile.exists() && !File(declared.baseFile.path + ".bak").exists()) return null
        // With the default limit of 3,145,728, up to 6,295,552 raw bytes (2 × 3,145,728 + 4,096)
        // are accepted.
        val raw = declared.openRead().use { it.readBytesBounded(limit * 2 + 4096) }
        try {
            val envelope = JSONObject(String(raw, Charsets.UTF_8))
            // The envelope must have exactly these three keys and version 1; otherwise
            // IllegalArgumentException is thrown.
            require(envelope.keySet() == setOf("v", "nonce", "ciphertext") && envelope.getInt("v") == 1)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(false), GCMParameterSpec(128, HomeCrypto.un64(envelope.getString("nonce"), 12)))
            // The ciphertext is bound to this namespace and entry name.
            cipher.updateAAD((namespace + "\n" + name).toByteArray(Charsets.UTF_8))
            val output = cipher.doFinal(HomeCrypto.un64(envelope.getString("ciphertext"), null, limit + 16))
            require(output.size <= limit)
            return output
        } finally {
            raw.fill(0)
        }
    }

    @Synchronized fun write(name: String, bytes: ByteArray) {
        require(bytes.size <= 48 * 1024 * 1024)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No nonce is passed in, so the keystore generates one, as randomized encryption requires.
        // It is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key(true))
        cipher.updateAAD((namespace + "\n" + name).toByteArray(Charsets.UTF_8))
        val envelope = JSONObject().put("v", 1).put("nonce", HomeCrypto.b64(cipher.iv))
            .put("ciphertext", HomeCrypto.b64(cipher.doFinal(bytes))).toString().toByteArray(Charsets.UTF_8)
        val store = file(name)
        val handle = store.startWrite()
        try {
            handle.write(envelope)
            store.finishWrite(handle)
        } catch (error: Throwable) {
            // On any failure the partial write is discarded and the previous contents stay in
            // place.
            store.failWrite(handle)
            throw error
        } finally {
            envelope.fill(0)
        }
    }

    fun readJson(name: String, limit: Int = 3_145_728): JSONObject? = read(name, limit)?.let {
        try { JSONObject(String(it, Charsets.UTF_8)) } finally { it.fill(0) }
    }

    fun writeJson(name: String, value: JSONObject) {
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        try { write(name, bytes) } finally { bytes.fill(0) }
    }

    /**
     * Throws IllegalStateException if the base file still exists after the delete.
     */
    @Synchronized fun delete(name: String) { file(name).delete(); check(!file(name).baseFile.exists()) { "Не удалось сохранить выход" } }

    companion object {
        private val KEY_LOCK = Any()
    }
}

fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val result = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Fails as soon as the running total would pass the limit, before those bytes are
        // buffered.
        require(result.size() + read <= limit) { "Превышен лимит ответа" }
        result.write(buffer, 0, read)
    }
    buffer.fill(0)
    return result.toByteArray()
}
