/*
 * Holds a backdrop brush and Compose-observable bounds that start at Rect.Zero. Readers recompose
 * whenever the bounds are reassigned.
 */
package black.mouse.home.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush

internal class HomeMaterialBackdrop(val brush: Brush) {
    var bounds by mutableStateOf(Rect.Zero)
}
