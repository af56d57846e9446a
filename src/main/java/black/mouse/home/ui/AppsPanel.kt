/*
 * Renders the web-apps panel as one scrolling list: a header offering ways to install an app, then
 * either an empty-state hint or one row per installed app, plus a removal dialog drawn over the
 * list. Data comes from activity.home and activity.controller, and the only local state is the
 * typed address and the app awaiting removal. Every action that opens a page calls close first, so
 * the panel is dismissed before the activity acts. Removal takes two steps: a long press only
 * records the app, and home.removeWebApp runs only from the dialog's confirm button.
 */
package black.mouse.home.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import black.mouse.home.MainActivity
import black.mouse.home.model.HomeUrls
import black.mouse.home.model.InstalledWebApp

@Composable
internal fun AppsPanel(activity: MainActivity, close: () -> Unit) {
    val home = activity.home
    // Held with remember, so the typed text survives recomposition but not recreation of the
    // activity.
    var address by remember { mutableStateOf("") }
    // While non-null, the confirmation dialog below is shown, and every way out of that dialog
    // resets it to null.
    var removing by remember { mutableStateOf<InstalledWebApp?>(null) }
    // Installing the current page is offered only when it exposes a web app manifest
    val hasManifest = !home.privateMode &&
        activity.controller.manifests.containsKey(home.activeWindowId)
    // In private mode hasManifest is false, so the install button is hidden even when a manifest
    // is known for the active window.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().testTag("home_apps_panel"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The whole header is one item, so it scrolls away together with the app rows.
        item {
            Text(
                home.text("Сайты, которые всегда под рукой", "Your everyday web apps"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            if (hasManifest) {
                OutlinedButton(
                    onClick = { close(); activity.installCurrentApp() },
                    modifier = Modifier.fillMaxWidth().testTag("apps_install_current")
                ) {
                    Icon(Icons.Outlined.Add, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(home.text("Добавить текущий сайт", "Add the current site"))
                }
            }
            // The value is cut to 2048 characters on every change, so a longer paste is silently
            // truncated.
            OutlinedTextField(
                address,
                { address = it.take(2048) },
                modifier = Modifier.fillMaxWidth().testTag("apps_address"),
                label = { Text(home.text("Адрес веб-приложения", "Web app address")) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            TextButton(
                onClick = {
                    val resolved = HomeUrls.address(address, home.searchEngine)
                    if (resolved?.startsWith("https://") == true) {
                        // Only the page is opened here. The user must add the app from that page's
                        // menu, which is why the notice below follows close.
                        activity.controller.open(resolved, true, false)
                        close()
                        activity.notify(home.text("Открой меню сайта и нажми «Добавить приложение»", "Open the page menu and choose Add web app"))
                    }
                },
                enabled = address.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("apps_open_address")
            ) { Text(home.text("Открыть сайт для установки", "Open the website to install")) }
            Spacer(Modifier.height(12.dp))
        }
        // The empty-state row replaces the app rows only; the header above stays visible.
        if (home.webApps.isEmpty()) item {
            ListItem(
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                headlineContent = { Text(home.text("Твои приложения появятся здесь", "Your apps will appear here")) },
                supportingContent = { Text(home.text("Добавь приложение из меню поддерживающего его сайта.", "Add an app from a supporting website's menu.")) },
                leadingContent = { Icon(Icons.Outlined.Add, null) },
            )
        }
        // toList takes a snapshot for this composition. Keying by id keeps each row's state tied
        // to its app when the list changes, and LazyColumn throws if two apps share an id.
        items(home.webApps.toList(), key = { it.id }) { app ->
            ListItem(
                modifier = Modifier.combinedClickable(
                    onClick = { close(); activity.openInstalledWebApp(app) },
                    onLongClick = { removing = app },
                    onLongClickLabel = home.text("Убрать", "Remove")
                ).testTag("app_item_${app.id}"),
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                leadingContent = { AppIcon(activity, app) },
                headlineContent = { Text(app.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = {
                    Text(if (app.privateWindow) home.text("Приватное · ${app.origin}", "Private · ${app.origin}") else app.origin)
                },
                trailingContent = { Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp)) },
            )
        }
    }
    // The dialog sits outside the LazyColumn, so it overlays the panel rather than scrolling with
    // it. Confirm removes by id, and the body shows the app's name so the user sees which app
    // goes.
    removing?.let { app ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text(home.text("Убрать приложение?", "Remove this app?")) },
            text = { Text(app.name) },
            confirmButton = { TextButton(onClick = { home.removeWebApp(app.id); removing = null }) { Text(home.text("Убрать", "Remove")) } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text(home.text("Отмена", "Cancel")) } },
        )
    }
}
