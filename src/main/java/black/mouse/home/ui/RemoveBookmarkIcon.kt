/*
 * Composable lambda that draws the small outlined close icon used for removing a bookmark.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import black.mouse.home.model.HomeState

internal class RemoveBookmarkIcon(private val state: HomeState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Outlined.Close,
            contentDescription = state.text("Удалить закладку", "Remove bookmark"),
            modifier = Modifier.size(18.dp)
        )
    }
}
