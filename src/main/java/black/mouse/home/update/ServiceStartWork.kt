/*
 * Switches to Dispatchers.IO and forwards all four arguments unchanged to the controller's
 * startDownloading, suspending the caller until it returns.
 */
package black.mouse.home.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun serviceStartWork(
    controller: HomeUpdater.Controller,
    selectedTrust: UpdateTrust,
    candidate: UpdateCandidate,
    client: UpdateHttp,
    token: Long,
): Unit = withContext(Dispatchers.IO) {
    // Exceptions thrown here propagate out of withContext to the caller.
    controller.startDownloading(
        selectedTrust = selectedTrust,
        candidate = candidate,
        client = client,
        token = token,
    )
}
