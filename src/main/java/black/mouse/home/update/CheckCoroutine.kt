/*
 * Runs a check on the IO dispatcher and publishes the resulting state. Other exceptions are
 * reported through fail with a mapped error code.
 */
package black.mouse.home.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeUpdater.Controller.checkCoroutine(token: Long, selectedTrust: UpdateTrust, client: UpdateHttp) {
    try {
        val state = withContext(Dispatchers.IO) { checkResult(selectedTrust, client, token) }
        alive(token)
        mutable.value = state
    } catch (ignored: CancellationException) {
        // A cancelled check ends quietly.
    } catch (error: Exception) {
        fail(token, errorCode(error))
    } finally {
        // Only the generation that is still current clears http and job, so the handles of a newer
        // check survive.
        if (generation.get() == token) {
            http = null
            job = null
        }
    }
}
