/*
 * Holds one sampled IME surface state, with visibility, eligibility and armed flags stored as Int.
 */
package black.mouse.home.engine

internal data class ImeSurfaceRecoveryObservation(
    val eventCode: Int,
    val width: Int,
    val height: Int,
    val rootWidth: Int,
    val rootHeight: Int,
    val imeVisible: Int,
    val imeBottom: Int,
    val eligible: Int,
    val armed: Int,
)
