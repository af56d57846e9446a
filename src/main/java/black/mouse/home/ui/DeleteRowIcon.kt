/*
 * Draws the outlined delete icon at 20 dp for a password row. Its accessibility description comes
 * from state.text, which is given a Russian and an English wording.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import black.mouse.home.model.HomeState

@Composable
internal fun DeleteRowIcon(state: HomeState) {
    Icon(
        Icons.Outlined.DeleteOutline,
        contentDescription = state.text("Удалить пароль", "Delete password"),
        modifier = Modifier.size(20.dp)
    )
}
