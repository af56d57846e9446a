/*
 * Checks the feed for a newer build and decides whether the update is current, available to
 * download, or already stored and ready. The feed is parsed under the selected trust and its
 * version code is compared with the installed identity. Then, holding the storage lock, any stored
 * APK is verified together with the receipt file, and both are discarded if verification fails.
 */
package black.mouse.home.update

import android.os.Build
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

internal suspend fun HomeUpdater.Controller.checkResult(
    selectedTrust: UpdateTrust,
    client: UpdateHttp,
    token: Long,
): UpdateState {
    val identity = installed(selectedTrust)
    val candidate = UpdatePolicy.parse(client.feed { alive(token) }, selectedTrust)
    alive(token)
    // An equal or lower code counts as current, so a feed that repeats the installed code (42
    // against 42) starts no download.
    if (candidate.code <= identity.code) return UpdateState(phase = "current")

    UpdatePolicy.upgrade(
        candidate = candidate,
        installed = identity,
        sdk = Build.VERSION.SDK_INT,
    )
    return storage.withLock {
        alive(token)
        val file = apk(candidate)
        // Ready needs both the APK and the receipt's base file; if either is missing, the result
        // is available.
        if (file.isFile && receipt.baseFile.isFile) {
            try {
                UpdateVerifier.verify(context = context, file = file, candidate = candidate, installed = identity) { alive(token) }
                UpdateState(
                    phase = "ready",
                    candidate = candidate,
                    downloaded = candidate.size,
                    total = candidate.size,
                    permission = permissionNeeded(),
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it is not treated as a failed verification.
                throw error
            } catch (ignored: Exception) {
                // A stored download that fails verification is discarded and fetched again.
                alive(token)
                updateRequire(!file.exists() || file.delete(), "storage")
                receipt.delete()
                updateRequire(!receipt.baseFile.exists(), "storage")
                UpdateState(phase = "available", candidate = candidate, total = candidate.size)
            }
        } else {
            UpdateState(phase = "available", candidate = candidate, total = candidate.size)
        }
    }
}
