/*
 * On emulator hardware, this writes a fixed YAML prefs file that turns on software WebRender into
 * a caller-supplied directory, and reports the outcome as Metadata. prepare keeps an existing file
 * only if it is a regular file whose bytes match CONTENT exactly. Otherwise it writes a synced
 * temporary file and atomically moves it over the target. On both paths it then makes the file
 * owner-read-only and checks its contents again. Any Exception falls back to the default mode and
 * records errorClass, while other Throwables are rethrown after the temporary file is removed.
 */
package black.mouse.home.engine

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest

object HomeRendererStartupConfig {
    const val DEFAULT_MODE = "default"
    const val SOFTWARE_MODE = "software-webrender-opengl"

    data class Prepared(
        val configFilePath: String?,
        val metadata: Metadata,
    )

    data class Metadata(
        val hardware: String,
        val requestedMode: String,
        val configuredMode: String,
        val configurationAvailable: Boolean,
        val configSha256: String? = null,
        val configBytes: Int? = null,
        val errorClass: String? = null,
        val activeBackend: String = "unknown",
    )

    /**
     * noBackupDirectory is a lambda, so it is only called on the emulator path and inside the try,
     * where any exception it throws is caught.
     */
    fun prepare(hardware: String, noBackupDirectory: () -> File): Prepared {
        // The software renderer configuration is only written on emulator hardware.
        if (hardware != "ranchu" && hardware != "goldfish") {
            return Prepared(
                configFilePath = null,
                metadata = Metadata(
                    hardware = hardware,
                    requestedMode = DEFAULT_MODE,
                    configuredMode = DEFAULT_MODE,
                    configurationAvailable = false,
                ),
            )
        }

        /**
         * This is non-null only while a temporary file exists and has not yet been moved, so the
         * catch blocks know whether there is something to delete.
         */
        var temporaryPath: Path? = null
        return try {
            val directory = noBackupDirectory().toPath()
            Files.createDirectories(directory)
            // With NOFOLLOW_LINKS, a symlink is rejected here even when it points to a directory.
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("Configuration directory is not a regular directory")
            }
            val target = directory.resolve(FILE_NAME)
            val existing = Files.exists(target, LinkOption.NOFOLLOW_LINKS)
            val reusable = existing && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) &&
                matchesFixedContent(target)
            // An existing directory or symlink at the target makes prepare fail rather than be
            // replaced.
            if (existing && !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("Configuration is not a regular file")
            }
            if (!reusable) {
                // The temporary file is created in the same directory so that ATOMIC_MOVE stays
                // within one file store.
                temporaryPath = Files.createTempFile(directory, "mouse-gecko-swgl-", ".tmp")
                Files.setPosixFilePermissions(temporaryPath!!, OWNER_READ_WRITE)
                FileOutputStream(temporaryPath!!.toFile()).use { stream ->
                    stream.write(CONTENT)
                    // The data is synced to storage before the rename, so after the move the
                    // target holds the complete contents.
                    stream.fd.sync()
                }
                Files.setPosixFilePermissions(temporaryPath!!, OWNER_READ)
                Files.move(
                    temporaryPath!!,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                // After the move the temporary path no longer exists, and clearing it stops the
                // catch blocks from deleting anything.
                temporaryPath = null
            }
            // This also runs when the file is reused, so both paths end up owner-read-only, and
            // the check below covers both paths.
            Files.setPosixFilePermissions(target, OWNER_READ)
            if (!matchesFixedContent(target)) throw IOException("Configuration verification failed")
            Prepared(
                configFilePath = target.toAbsolutePath().toString(),
                metadata = Metadata(
                    hardware = hardware,
                    requestedMode = SOFTWARE_MODE,
                    configuredMode = SOFTWARE_MODE,
                    configurationAvailable = true,
                    configSha256 = MessageDigest.getInstance("SHA-256").digest(CONTENT)
                        .joinToString(separator = "") { "%02x".format(it) },
                    configBytes = CONTENT.size,
                ),
            )
        } catch (error: Exception) {
            temporaryPath?.let { runCatching { Files.deleteIfExists(it) } }
            // The software mode was requested but not configured, and errorClass holds the fully
            // qualified exception class name.
            Prepared(
                configFilePath = null,
                metadata = Metadata(
                    hardware = hardware,
                    requestedMode = SOFTWARE_MODE,
                    configuredMode = DEFAULT_MODE,
                    configurationAvailable = false,
                    errorClass = error::class.java.name,
                ),
            )
        } catch (error: Throwable) {
            // Errors and other non-Exception throwables still clean up the temporary file, but
            // they are not turned into a fallback result.
            temporaryPath?.let { runCatching { Files.deleteIfExists(it) } }
            throw error
        }
    }

    /**
     * NOFOLLOW_LINKS stops the read from following a symlink at path.
     */
    private fun matchesFixedContent(path: Path): Boolean = Files.newInputStream(
        path,
        StandardOpenOption.READ,
        LinkOption.NOFOLLOW_LINKS,
    ).use(::matchesFixedContent)

    /**
     * If the file is CONTENT plus one byte, count reaches size+1 and the method returns false. If
     * the file is shorter, end of stream stops the loop early and count falls short.
     */
    internal fun matchesFixedContent(input: InputStream): Boolean {
        // One extra byte is read so that longer files are detected.
        val buffer = ByteArray(CONTENT.size + 1)
        var count = 0
        while (count < buffer.size) {
            val read = input.read(buffer, count, buffer.size - count)
            when {
                read < 0 -> break
                // A zero read with a nonzero length would loop forever, so it is thrown as an
                // IOException, which prepare treats as a fallback.
                read == 0 -> throw IOException("Configuration read made no progress")
                else -> count += read
            }
        }
        return count == CONTENT.size && CONTENT.indices.all { index -> buffer[index] == CONTENT[index] }
    }

    private const val FILE_NAME = "mouse-gecko-swgl-v1.yaml"
    private val CONTENT =
        "prefs:\n  gfx.webrender.software: true\n  gfx.webrender.software.opengl: true\n".toByteArray(Charsets.UTF_8)
    private val OWNER_READ = setOf(PosixFilePermission.OWNER_READ)
    private val OWNER_READ_WRITE = OWNER_READ + PosixFilePermission.OWNER_WRITE
}
