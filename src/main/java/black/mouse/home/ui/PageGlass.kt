/*
 * Exposes the foreground color of an observed frame. It is null while the frame is null, and
 * readers are notified only when the color changes by structural equality.
 */
package black.mouse.home.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.graphics.Color

class PageGlass(
    val frame: State<GlassFrame?>,
) {
    val foreground: Color? by derivedStateOf(structuralEqualityPolicy()) { frame.value?.foreground }
}
