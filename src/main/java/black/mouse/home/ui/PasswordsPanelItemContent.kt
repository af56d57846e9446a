/*
 * Draws one row of a lazy list of saved site logins: a tappable text column with the login's host
 * and username, then a remove icon button. The row reads its login from items by position and
 * builds two click handlers from the constructor's collaborators. Tapping the text runs the reveal
 * action, which gets the scope, activity, vault, shared state and revealedState. The button runs
 * the remove action, which gets the login and removeState. Both handlers are remembered, so
 * recomposition reuses them until their keys change.
 */
package black.mouse.home.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.vault.LocalPasswordVault
import black.mouse.home.vault.SiteLogin

import kotlinx.coroutines.CoroutineScope

class PasswordsPanelItemContent(
    private val items: List<SiteLogin>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val vault: LocalPasswordVault,
    private val state: HomeState,
    private val revealedState: MutableState<SiteLogin?>,
    private val removeState: MutableState<SiteLogin?>,
) : LazyListContent {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items; an index past the end throws instead of drawing an empty
        // row.
        val login = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Keyed on the login and its collaborators, so if a different login lands at this
            // index, the handler is rebuilt rather than revealing the old login.
            val onReveal = remember(scope, activity, vault, state, login) {
                revealRowAction(scope, activity, vault, state, login, revealedState)
            }
            // weight(1f) gives the text all the width the icon button leaves, so long hosts or
            // usernames are cut off with an ellipsis instead of pushing the button out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(onClick = onReveal),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = HomeUrls.host(login.origin),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = login.username,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Rebuilt only when the login for this row changes.
            val onRemove = remember(login) {
                removeRowAction(removeState, login)
            }
            IconButton(
                onClick = onRemove,
                content = { DeleteRowIcon(state) },
            )
        }
    }
}
