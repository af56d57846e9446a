/*
 * After alive checks the token, switches the phase to verifying and sets downloaded to the
 * candidate's full size.
 */
package black.mouse.home.update

import black.mouse.home.update.HomeUpdater.Controller

internal fun Controller.markVerifying(
  token: Long,
  candidate: UpdateCandidate,
) {
  alive(token)
  mutable.value =
    mutable.value.copy(
      phase = "verifying",
      downloaded = candidate.size,
    )
}
