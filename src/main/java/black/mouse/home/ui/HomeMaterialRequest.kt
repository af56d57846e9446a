/*
 * Bundles a brush, backdrop and bounds rectangles, a radius and a nested flag.
 */
package black.mouse.home.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush

internal data class HomeMaterialRequest(
    val brush: Brush,
    val backdrop: Rect,
    val bounds: Rect,
    val radius: Float,
    val nested: Boolean,
)
