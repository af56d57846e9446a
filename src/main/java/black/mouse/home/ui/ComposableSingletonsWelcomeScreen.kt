/*
 * Provides a shared 16dp check icon with a null content description, so accessibility services
 * treat it as decorative. As a top-level value, every use shares one lambda.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val checkIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Check,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}
