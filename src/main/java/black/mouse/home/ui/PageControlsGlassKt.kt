/*
 * Derives the glass state for each control from one shared frame state. Each control gets a
 * derived state that copies the current frame but swaps in the foreground ink of the region whose
 * bounds equal the control's bounds. The pair is remembered, keyed on the frame state and both
 * bound rectangles.
 */
package black.mouse.home.ui

import android.graphics.Rect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

@Composable
internal fun rememberPageControlsGlass(
    frame: State<GlassFrame?>,
    addressBounds: Rect?,
    playerBounds: Rect?,
): PageControlsGlass =
    remember(
        frame,
        addressBounds,
        playerBounds,
    ) {
        // The player glass is null whenever no player bounds are given.
        PageControlsGlass(
            address = pageGlassFor(frame, addressBounds),
            player = playerBounds?.let { pageGlassFor(frame, it) },
        )
    }

private fun pageGlassFor(
    pageGlass: State<GlassFrame?>,
    bounds: Rect?,
): PageGlass =
    PageGlass(
        frame =
            derivedStateOf {
                // While there is no frame, the derived glass value is null as well.
                val frame =
                    pageGlass.value
                        ?: return@derivedStateOf null
                // A region matches only on exact Rect equality, and the first match wins. If no
                // region matches, the frame's own foreground is kept.
                val inkColor =
                    frame.regionalInk
                        .firstOrNull { region ->
                            region.bounds == bounds
                        }?.foreground
                        ?: frame.foreground
                frame.copy(
                    foreground = inkColor,
                )
            },
    )
