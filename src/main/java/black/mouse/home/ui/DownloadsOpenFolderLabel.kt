/*
 * Supplies the open-folder icon, whose content description HomeState.text picks from a Russian and
 * an English string for accessibility services.
 */
package black.mouse.home.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import black.mouse.home.model.HomeState

internal class DownloadsOpenFolderLabel(private val s: HomeState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Outlined.FolderOpen, s.text("Открыть папку", "Open folder"))
    }
}
