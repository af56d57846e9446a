/*
 * Holds reusable composable lambdas for the home screen: a small rounded bar in the theme's
 * outline color, a mascot image sized from the constraints of its BoxWithConstraints scope, and
 * the OK and close contents for row-scoped slots. Because each one is a top-level value, every use
 * shares a single lambda instance.
 */
package black.mouse.home.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import black.mouse.home.R
import kotlin.comparisons.minOf

internal val dragHandle: @Composable () -> Unit = {
    Box(modifier = Modifier
        .padding(top = 8.dp, bottom = 4.dp)
        .size(32.dp, 3.dp)
        .background(
            MaterialTheme.colorScheme.outline,
            RoundedCornerShape(3.dp)
        ))
}

internal val privateMascot: @Composable BoxWithConstraintsScope.() -> Unit = {
    // Scales with the available space; skipped entirely when it would be too small.
    val imageSize = minOf(128.dp, maxWidth * 0.4f, maxHeight * 0.8f)
    if (imageSize >= 24.dp) {
        // A background luminance below 0.5 is treated as a dark theme, which selects the
        // home_private_mouse drawable; otherwise the light variant is used.
        val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
        val drawableRes = if (isDark) R.drawable.home_private_mouse else R.drawable.home_private_mouse_light
        // Worked example: with maxWidth 200dp and maxHeight 400dp, the image is min(128, 80, 320)
        // = 80dp tall and 80 × 0.734375 = 58.75dp wide, with a bottom padding of min(16, 40) =
        // 16dp. With maxWidth 50dp, the size is 20dp, so nothing is drawn.
        Image(
            painter = painterResource(drawableRes),
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = minOf(16.dp, maxHeight * 0.1f))
                .size(imageSize * 0.734375f, imageSize)
                .testTag("home_private_mascot"),
            contentScale = ContentScale.Fit
        )
    }
}

internal val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}

internal val closeIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Close, "Close")
}
