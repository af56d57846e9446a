/*
 * Pairs a Rect with a foreground Color, as listed in GlassFrame.regionalInk.
 */
package black.mouse.home.ui

import android.graphics.Rect
import androidx.compose.ui.graphics.Color

data class GlassInk(
    val bounds: Rect,
    val foreground: Color,
)
