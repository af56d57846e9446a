/*
 * Holds a Compose-observable address GlassFrame that starts as null, so readers recompose when it
 * changes.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class BrowserGlassFrames {
    val address: MutableState<GlassFrame?> = mutableStateOf(null)
}
