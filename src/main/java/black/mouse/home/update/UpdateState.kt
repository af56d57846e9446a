/*
 * Immutable snapshot of update progress, candidate, byte counts, error code and permission flag.
 */
package black.mouse.home.update

data class UpdateState(
    val phase: String = "idle",
    val candidate: UpdateCandidate? = null,
    val downloaded: Long = 0,
    val total: Long = 0,
    val errorCode: String? = null,
    val permission: Boolean = false,
)
