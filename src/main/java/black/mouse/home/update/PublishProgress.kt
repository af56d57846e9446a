/*
 * Updates only the downloaded count, and ignores the call once generation no longer equals the
 * token.
 */
package black.mouse.home.update

import black.mouse.home.update.HomeUpdater.Controller

internal fun Controller.publishProgress(
  token: Long,
  count: Long,
) {
  if (generation.get() == token) {
    mutable.value = mutable.value.copy(downloaded = count)
  }
}
