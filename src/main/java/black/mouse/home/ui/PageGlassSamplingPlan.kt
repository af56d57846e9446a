/*
 * Groups a sampling width, height and blur radius, with no range checks.
 */
package black.mouse.home.ui

data class PageGlassSamplingPlan(
    val width: Int,
    val height: Int,
    val blurRadius: Int,
)
