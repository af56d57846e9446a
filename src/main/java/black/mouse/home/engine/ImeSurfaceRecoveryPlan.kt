/*
 * Geometry captured when the surface returns to full height after an IME shrink.
 */
package black.mouse.home.engine

internal data class ImeSurfaceRecoveryPlan(
    val width: Int,
    val reducedHeight: Int,
    val restoredHeight: Int,
    val imeBottom: Int,
)
