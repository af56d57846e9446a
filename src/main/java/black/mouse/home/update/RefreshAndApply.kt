/*
 * Restores update state on the IO dispatcher for a token and stores it in mutable when it is not
 * null. Cancellation is ignored, and any other exception goes to fail as an error code.
 */
package black.mouse.home.update

import black.mouse.home.update.HomeUpdater.Controller
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Controller.refreshAndApply(
  token: Long,
  selectedTrust: UpdateTrust,
) {
  try {
    val state = withContext(Dispatchers.IO) { refreshRestored(token, selectedTrust) }
    // Runs after the IO call returns, so the token is checked again once the blocking restore has
    // finished.
    alive(token)
    if (state != null) {
      mutable.value = state
    }
  } catch (cancelled: CancellationException) {
    // Cancellation ends the refresh without reporting a failure.
  } catch (error: Exception) {
    fail(token, errorCode(error))
  } finally {
    // Clears job only while generation still equals this token, so an older refresh cannot discard
    // a newer refresh's job.
    if (generation.get() == token) {
      job = null
    }
  }
}
