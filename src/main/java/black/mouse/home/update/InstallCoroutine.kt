/*
 * Verifies the stored APK for a candidate again, against the installed identity, while holding the
 * storage lock.
 */
package black.mouse.home.update

import kotlinx.coroutines.sync.withLock

internal suspend fun HomeUpdater.Controller.installCoroutine(candidate: UpdateCandidate, trust: UpdateTrust, token: Long) {
    storage.withLock {
        UpdateVerifier.verify(context, apk(candidate), candidate, installed(trust)) { alive(token) }
    }
}
