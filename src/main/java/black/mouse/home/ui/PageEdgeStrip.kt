/*
 * Holds a source top/bottom span and a target top/bottom span, with no ordering checks.
 */
package black.mouse.home.ui

data class PageEdgeStrip(
    val sourceTop: Int,
    val sourceBottom: Int,
    val targetTop: Int,
    val targetBottom: Int,
)
