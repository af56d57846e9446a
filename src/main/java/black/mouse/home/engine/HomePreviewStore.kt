/*
 * Keeps a bounded disk cache of preview images under root/profileHash/windowHash-digest.mpv. Each
 * file holds a format tag, the key digest, the image's SHA-256 hex and its length, then the image
 * bytes. read checks all of these, and write moves a synced temp file into place and then trims
 * the whole cache oldest-first. The public methods are synchronized, so calls on one store never
 * interleave.
 */
package black.mouse.home.engine

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID

internal class HomePreviewStore(
    private val root: File,
    private val maxEntries: Int = 96,
    private val maxBytes: Long = 24L * 1024 * 1024
) {

    @Synchronized
    fun read(key: HomePreviewKey): ByteArray? {
        val target = file(key)
        try {
            // Image limit plus room for the header strings.
            if (!target.isFile || target.length() !in 1L..(MAX_IMAGE_BYTES + 256).toLong()) return null
            val bytes = target.readBytes()
            val input = DataInputStream(ByteArrayInputStream(bytes))
            // A failed require throws into the catch, so a wrong tag, a digest from another key,
            // or a stored length that differs from the remaining byte count all count as
            // corruption.
            require(input.readUTF() == MAGIC)
            require(input.readUTF() == key.digest)
            val expectedHash = input.readUTF()
            val size = input.readInt()
            require(size in 1..MAX_IMAGE_BYTES && input.available() == size)
            return ByteArray(size).also {
                input.readFully(it)
                require(previewSha(it) == expectedHash)
                // Refreshing the modification time on each hit makes trim evict the least recently
                // read previews first.
                target.setLastModified(System.currentTimeMillis())
            }
        } catch (_: Exception) {
            // Bad entries are deleted so later reads do not parse them again.
            target.delete()
            return null
        }
    }

    @Synchronized
    fun write(key: HomePreviewKey, image: ByteArray): Boolean {
        if (image.isEmpty() || image.size > MAX_IMAGE_BYTES) return false
        val target = file(key)
        val parent = target.parentFile ?: return false
        val temp = File(parent, ".${UUID.randomUUID()}.tmp")
        return try {
            if (!parent.isDirectory && !parent.mkdirs()) return false
            val payload = ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).use {
                    it.writeUTF(MAGIC)
                    it.writeUTF(key.digest)
                    it.writeUTF(previewSha(image))
                    it.writeInt(image.size)
                    it.write(image)
                }
            }.toByteArray()
            // The check covers the whole payload, header included. These early returns still run
            // the finally block, which deletes any temp file.
            if (payload.size > maxBytes || maxEntries < 1) return false
            FileOutputStream(temp).use {
                it.write(payload)
                it.fd.sync()
            }
            try {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // On file systems that cannot rename atomically, a plain replacing move is used
                // instead.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // Any other file for this window, such as one with an older digest, is dropped, so
            // each window keeps a single preview.
            parent.listFiles()
                .orEmpty()
                .filter { it != target && it.name.startsWith("${key.windowHash}-") }
                .forEach { it.delete() }
            trim()
            true
        } catch (_: Exception) {
            false
        } finally {
            temp.delete()
        }
    }

    @Synchronized
    fun remove(profile: String, window: String) {
        // The directory name and file prefix are rebuilt with previewSha, so only entries whose
        // key hashes were made the same way match. The profile directory is removed once it is
        // empty.
        val directory = File(root, previewSha(profile.toByteArray(Charsets.UTF_8)))
        val prefix = "${previewSha(window.toByteArray(Charsets.UTF_8))}-"
        directory.listFiles().orEmpty().filter { it.isFile && it.name.startsWith(prefix) }.forEach { it.delete() }
        if (directory.listFiles()?.isEmpty() == true) directory.delete()
    }

    private fun file(key: HomePreviewKey) =
        File(File(root, key.profileHash), "${key.windowHash}-${key.digest}.mpv")

    /**
     * Deletes files from the oldest until both limits hold. For example, 98 entries under maxBytes
     * with maxEntries 96 lose the two oldest, and the loop returns at the third. A failed delete
     * leaves the counters unchanged.
     */
    private fun trim() {
        val entries = root.listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.matches(Regex("[a-f0-9]{64}")) }
            .flatMap { it.listFiles().orEmpty().filter { file -> file.isFile && file.name.endsWith(".mpv") } }
            .sortedWith(compareBy<File> { it.lastModified() }.thenBy { it.name })
        var count = entries.size
        var bytes = entries.sumOf { it.length() }
        entries.forEach { file ->
            if (count <= maxEntries && bytes <= maxBytes) return
            val length = file.length()
            if (file.delete()) {
                count--
                bytes -= length
            }
        }
    }

    companion object {
        private const val MAGIC = "mouse-preview/1"
        const val MAX_IMAGE_BYTES = 1572864
    }
}

fun previewSha(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
