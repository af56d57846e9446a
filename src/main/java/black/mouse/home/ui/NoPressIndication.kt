/*
 * Sets the indication and the ripple configuration together as composition locals, so clickables
 * inside the wrapper draw ripple() with the alpha values above.
 */
package black.mouse.home.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

// Ripple without dragged and pressed feedback; focus and hover keep a faint highlight.
private val NoPressConfiguration =
    RippleConfiguration(
        rippleAlpha = RippleAlpha(0f, 0.12f, 0.08f, 0f),
    )

/**
 * Created with default arguments. The Material 3 ripple reads its alpha from
 * LocalRippleConfiguration, which is why both locals are provided in one place.
 */
private val NoPressIndication = ripple()

@Composable
fun WithoutPressIndication(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalIndication provides NoPressIndication,
        LocalRippleConfiguration provides NoPressConfiguration,
        content = content,
    )
}
