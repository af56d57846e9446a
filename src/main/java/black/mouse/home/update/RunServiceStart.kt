/*
 * Holding the storage lock, downloads a candidate to a staging file, verifies it, and moves it to
 * the accepted APK path. Every directory change happens inside that lock. The token and coroutine
 * context are checked at the start, through callbacks during download and verification, and again
 * before the file is moved.
 */
package black.mouse.home.update

import android.os.Build
import android.os.SystemClock
import black.mouse.home.update.HomeUpdater.Controller
import java.io.File
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun Controller.startDownloading(
  token: Long,
  selectedTrust: UpdateTrust,
  candidate: UpdateCandidate,
  client: UpdateHttp,
) {
  currentCoroutineContext().let { context ->
    storage.withLock {
      checkActive(token, context)
      val installed = installed(selectedTrust)
      UpdatePolicy.upgrade(candidate, installed, Build.VERSION.SDK_INT)
      // mkdirs returns false when the directory already exists, so isDirectory accepts that case.
      updateRequire(
        stageDirectory.mkdirs() || stageDirectory.isDirectory,
        "storage",
      )
      updateRequire(
        apkDirectory.mkdirs() || apkDirectory.isDirectory,
        "storage",
      )
      // Keeps 32 MiB of headroom beyond the download itself.
      updateRequire(
        root.usableSpace >= candidate.size + 32L * 1024L * 1024L,
        "storage",
      )
      // Removes only plain files left in the stage directory and leaves subdirectories alone.
      stageDirectory
        .listFiles()
        .orEmpty()
        .filter(File::isFile)
        .forEach { stale -> stale.delete() }

      val staged = File(stageDirectory, "${UUID.randomUUID()}.part")
      try {
        // Starting at zero lets the first callback publish, because elapsedRealtime counts from
        // boot.
        var lastPublished = 0L
        client.download(
          candidate = candidate,
          target = staged,
          alive = downloadActiveCheck(token, context),
          progress = { count ->
            // Publishes progress at most every 250 ms, and always once the download is complete.
            val now = SystemClock.elapsedRealtime()
            if (now - lastPublished >= 250L || count == candidate.size) {
              lastPublished = now
              // publishProgress runs later on scope and drops the update if generation has moved
              // on by then.
              scope.launch { publishProgress(token, count) }
            }
          },
        )
        withContext(Dispatchers.Main) {
          markVerifying(token, candidate)
        }
        UpdateVerifier.verify(
          context = this@startDownloading.context,
          file = staged,
          candidate = candidate,
          installed = installed(selectedTrust),
          alive = verifyActiveCheck(token, context),
        )
        // Checking again here means a cancelled or stale run stops before the accepted file is
        // replaced.
        checkActive(token, context)

        val accepted = apk(candidate)
        // Any existing accepted file is deleted first, because renameTo can fail when the target
        // exists.
        updateRequire(
          !accepted.exists() || accepted.delete(),
          "storage",
        )
        updateRequire(staged.renameTo(accepted), "storage")
        updateRequire(accepted.setReadOnly(), "storage")
        saveReceipt(candidate)
        // Deletes every other file in the APK directory, so only the accepted APK remains.
        apkDirectory
          .listFiles()
          .orEmpty()
          .filter { file -> file.isFile && file != accepted }
          .forEach { old -> old.delete() }
      } finally {
        // After a successful rename staged no longer exists, so this only cleans up failed or
        // cancelled attempts.
        staged.delete()
      }
    }
  }
}

/**
 * ensureActive throws CancellationException once the context's job is cancelled, which adds
 * cancellation to the token check in alive.
 */
internal fun Controller.checkActive(
  token: Long,
  context: CoroutineContext,
) {
  alive(token)
  context.ensureActive()
}
