/*
 * Calls alive(token), then publishes a verifying state that shows the candidate as fully
 * downloaded.
 */
package black.mouse.home.update

internal suspend fun HomeUpdater.Controller.refreshVerifying(token: Long, candidate: UpdateCandidate) {
    alive(token)
    mutable.value = UpdateState(
        phase = "verifying",
        candidate = candidate,
        downloaded = candidate.size,
        total = candidate.size,
    )
}
