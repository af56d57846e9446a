/*
 * Rebuilds update state from a stored receipt under the storage lock, after clearing staged files.
 * A missing receipt yields null. If the stored feed is no newer than the installed build, the
 * receipt and stored APKs are cleared and the state is current. Otherwise the state switches to
 * verifying on the main thread, and the stored APK is verified before ready is returned.
 */
package black.mouse.home.update

import black.mouse.home.flash.Wire
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun HomeUpdater.Controller.refreshRestored(token: Long, trust: UpdateTrust): UpdateState? {
    return storage.withLock {
        alive(token)
        // Staged files are removed before the receipt is checked, so they go even when no receipt
        // exists.
        stageDirectory.listFiles().orEmpty().filter(File::isFile).forEach(File::delete)
        if (!receipt.baseFile.isFile) return@withLock null
        // The stored feed must hold between 1 and 65536 bytes.
        updateRequire(receipt.baseFile.length() in 1..UpdatePolicy.MAX_FEED, "feed_invalid")
        val candidate = UpdatePolicy.parse(Wire.utf8(receipt.openRead().use { it.readBytes() }), trust)
        val identity = installed(trust)
        if (candidate.code <= identity.code) {
            receipt.delete()
            apkDirectory.listFiles().orEmpty().filter(File::isFile).forEach(File::delete)
            return@withLock UpdateState(phase = "current")
        }
        withContext(Dispatchers.Main) { refreshVerifying(token, candidate) }
        UpdateVerifier.verify(context, apk(candidate), candidate, identity) { alive(token) }
        UpdateState(
            phase = "ready",
            candidate = candidate,
            downloaded = candidate.size,
            total = candidate.size,
            permission = permissionNeeded(),
        )
    }
}
