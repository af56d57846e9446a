/*
 * Wraps checkActive for one token and context into a callback that download receives as isActive.
 */
package black.mouse.home.update

import black.mouse.home.update.HomeUpdater.Controller
import kotlin.coroutines.CoroutineContext

internal fun Controller.downloadActiveCheck(
  token: Long,
  context: CoroutineContext,
): () -> Unit =
  { checkActive(token, context) }
