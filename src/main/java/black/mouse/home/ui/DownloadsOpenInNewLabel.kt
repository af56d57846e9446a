/*
 * Supplies the icon for the open-file action, with its content description picked by
 * HomeState.text from a Russian and an English string.
 */
package black.mouse.home.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import black.mouse.home.model.HomeState

internal class DownloadsOpenInNewLabel(private val s: HomeState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Outlined.OpenInNew, s.text("Открыть файл", "Open file"))
    }
}
