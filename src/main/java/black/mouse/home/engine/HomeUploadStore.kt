/*
 * Copies files the user picked through content URIs into owner-only folders under the app cache,
 * so a GeckoSession can be given plain file URIs for an upload. prepare writes each selection into
 * a fresh random batch folder and deletes that folder if anything fails. retain ties a finished
 * batch to its session, and release deletes every batch held for that session. A Preparation
 * object shared with the caller lets another thread stop a copy in progress by cancelling the
 * provider query and closing the stream being read.
 */
package black.mouse.home.engine

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.IdentityHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlin.io.deleteRecursively
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.mozilla.geckoview.GeckoSession

internal class HomeUploadStore(private val context: Context) {
  private val root = File(context.cacheDir, "web-uploads")
  // Batches stay on disk until their session is released.
  private val retained = IdentityHashMap<GeckoSession, MutableList<PreparedFiles>>()

  init {
    // Batches left over from an earlier process are removed here, because the retained map starts
    // empty and could never release them.
    if (root.exists()) root.deleteRecursively()
  }

  suspend fun prepare(
    selected: List<Uri>,
    privateMode: Boolean,
    preparation: Preparation,
  ): PreparedFiles {
    // Declared outside withContext so the catch block can delete a half-built batch, including on
    // cancellation.
    var createdBatch: File? = null
    try {
      return withContext(Dispatchers.IO) {
        require(selected.isNotEmpty() && selected.size <= MaxFiles) {
          "Too many selected files"
        }
        require(selected.all { it.scheme == ContentResolver.SCHEME_CONTENT }) {
          "Only SAF content URIs are accepted"
        }
        val mode = File(root, if (privateMode) "private" else "normal")
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps
        // later batches working.
        if (!mode.mkdirs() && !mode.isDirectory) throw IOException("Cannot prepare upload storage")
        // 448 is octal 0700, which gives only the owner access.
        Os.chmod(root.absolutePath, 448)
        Os.chmod(mode.absolutePath, 448)
        val batch = File(mode, UUID.randomUUID().toString())
        if (!batch.mkdir()) throw IOException("Cannot prepare selected files")
        createdBatch = batch
        Os.chmod(batch.absolutePath, 448)
        // Example: with 100 MiB usable, 36 MiB stays after the 64 MiB reserve, so the budget is
        // min(2 GiB, 36 MiB) = 36 MiB, shared by all files in the batch.
        val available = (mode.usableSpace - MinFreeSpace).coerceAtLeast(0L)
        val budget = minOf(MaxPreparedBytes, available)
        var reserved = 0L
        val prepared = selected.mapIndexed { index, uri ->
          coroutineContext.ensureActive()
          var size = -1L
          var name: String? = null
          context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null,
            preparation.signal,
          )?.use { rows ->
            if (rows.moveToFirst()) {
              val nameIndex = rows.getColumnIndex(OpenableColumns.DISPLAY_NAME)
              val sizeIndex = rows.getColumnIndex(OpenableColumns.SIZE)
              if (nameIndex >= 0 && !rows.isNull(nameIndex)) name = rows.getString(nameIndex)
              if (sizeIndex >= 0 && !rows.isNull(sizeIndex)) size = rows.getLong(sizeIndex)
            }
          }
          // A size the provider does not report stays -1 and passes here, so the copy loop also
          // enforces the limit on the bytes actually read.
          if (size > budget - reserved) throw SelectionTooLarge()
          // Separators and control characters become "_", and blank, "." or ".." names become
          // "file"; for example "a/b.txt" becomes "a_b.txt".
          val displayName = name.orEmpty()
            .replace(UnsafeName, "_")
            .ifBlank { "file" }
            .let { if (it == "." || it == "..") "file" else it }
          if (displayName.toByteArray(Charsets.UTF_8).size > MaxDisplayNameBytes) {
            throw IOException("File name is too long")
          }
          // Each file gets its own numbered folder, so two selections with the same display name
          // do not collide.
          val fileDirectory = File(batch, index.toString())
          if (!fileDirectory.mkdir()) throw IOException("Cannot prepare selected file")
          Os.chmod(fileDirectory.absolutePath, 448)
          val file = File(fileDirectory, displayName)
          // Confirms that the sanitised name still resolves directly inside its numbered folder.
          check(file.canonicalFile.parentFile == fileDirectory.canonicalFile)
          if (!file.createNewFile()) throw IOException("Cannot create temporary file")
          Os.chmod(file.absolutePath, 384)
          (context.contentResolver.openAssetFileDescriptor(uri, "r", preparation.signal)
            ?: throw IOException("Selected file is unavailable"))
            .use { descriptor ->
              descriptor.createInputStream().let { input ->
                preparation.hold(input)
                // The stream is held while it is read so cancel() can close it and end a blocked
                // read; release runs in finally so a later cancel does not touch a finished
                // stream.
                try {
                  input.use { source ->
                    FileOutputStream(file).use { target ->
                      val buffer = ByteArray(64 * 1024)
                      while (true) {
                        coroutineContext.ensureActive()
                        val count = source.read(buffer)
                        if (count < 0) break
                        if (count == 0) continue
                        // reserved counts bytes from every earlier file, so the limit covers the
                        // whole batch.
                        if (count > budget - reserved) throw SelectionTooLarge()
                        target.write(buffer, 0, count)
                        reserved += count
                      }
                      target.flush()
                    }
                  }
                } finally {
                  preparation.release(input)
                }
              }
            }
          Uri.fromFile(file)
        }
        PreparedFiles(batch, prepared.toTypedArray())
      }
    } catch (error: Throwable) {
      // NonCancellable lets the cleanup run even when the coroutine was cancelled; the original
      // error is then thrown again.
      withContext(NonCancellable + Dispatchers.IO) { createdBatch?.deleteRecursively() }
      throw error
    }
  }

  fun retain(session: GeckoSession, files: PreparedFiles) {
    // The map is keyed by session identity, so a session can keep several batches.
    retained.getOrPut(session, ::ArrayList).add(files)
  }

  fun discard(files: PreparedFiles) {
    files.directory.deleteRecursively()
  }

  fun release(session: GeckoSession) {
    retained.remove(session)?.forEach(::discard)
  }

  class PreparedFiles(
    internal val directory: File,
    val uris: Array<Uri>,
  )

  class SelectionTooLarge : IOException("Selected files exceed the temporary upload limit")

  /**
   * Shared between the copying coroutine and a caller that can cancel at any moment.
   */
  class Preparation {
    private val input = AtomicReference<InputStream?>()
    @Volatile private var cancelled = false
    internal val signal = CancellationSignal()

    fun cancel() {
      cancelled = true
      runCatching { signal.cancel() }
      runCatching { input.getAndSet(null)?.close() }
    }

    internal fun hold(stream: InputStream) {
      input.set(stream)
      // The flag is checked after the stream is stored, so a cancel() that ran before the store
      // still gets the stream closed.
      if (cancelled) {
        runCatching { input.getAndSet(null)?.close() }
        throw CancellationException("Upload selection changed")
      }
    }

    internal fun release(stream: InputStream) {
      // The slot is cleared only when it still holds this stream.
      input.compareAndSet(stream, null)
    }
  }

  private companion object {
    const val MaxFiles = 256
    const val MinFreeSpace = 64L * 1024L * 1024L
    const val MaxPreparedBytes = 2L * 1024L * 1024L * 1024L
    const val MaxDisplayNameBytes = 255
    /**
     * Matches backslash, slash, characters 0 through 31 and character 127.
     */
    val UnsafeName = "[\\\\/\\u0000-\\u001f\\u007f]".toRegex()
  }
}
