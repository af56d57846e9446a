/*
 * Renders one saved-site row of a lazy list: an icon, a title line, a host line and, in bookmark
 * mode, a bookmark button. SitesPanelItemContent bundles the list, activity, callback, mode flag
 * and state, and its invoke extension is called once per row index. Click handlers are built
 * inside remember, so they are recreated only when their keys change.
 */
package black.mouse.home.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.model.SavedSite

// Values captured by the sites panel list for rendering one saved-site row.
class SitesPanelItemContent(
    val items: List<SavedSite>,
    val activity: MainActivity,
    val done: () -> Unit,
    val bookmarks: Boolean,
    val s: HomeState
)

@Composable
operator fun SitesPanelItemContent.invoke(scope: LazyItemScope, i: Int) {
    /**
     * The index must be within items, or the lookup throws.
     */
    val site = items[i]
    /**
     * A new click lambda is built only when activity, site or done changes.
     */
    val onClick = remember(activity, site, done) { OpenSiteAction(activity, site, done) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SiteIcon(activity, site.url, Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column the width left after the icon and any button, so a long title
        // is cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank title, including one of only spaces, shows the host instead.
            Text(
                text = site.title.ifBlank { HomeUrls.host(site.url) },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = HomeUrls.host(site.url),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The bookmark button exists only in bookmark mode.
        if (bookmarks) {
            // The bookmark handler is rebuilt only when s or site changes.
            IconButton(
                remember(s, site) { RemoveBookmarkAction(s, site) }
            ) {
                RemoveBookmarkIcon(s)()
            }
        }
    }
}
