/*
 * Gives the verifier the same token-and-context check as a no-argument isActive callback.
 */
package black.mouse.home.update

import black.mouse.home.update.HomeUpdater.Controller
import kotlin.coroutines.CoroutineContext

internal fun Controller.verifyActiveCheck(
  token: Long,
  context: CoroutineContext,
): () -> Unit =
  { checkActive(token, context) }
