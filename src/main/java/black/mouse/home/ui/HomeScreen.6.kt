/*
 * Builds parts of the home menu in Compose: a heading for each panel, a list of saved sites and a
 * one-field text dialog. Headings and labels go through text with a Russian and an English form,
 * so the shown string is whichever one that call returns. SitesPanel shows either history or
 * bookmarks from one list and uses the bookmarks flag to choose its icons and row actions.
 * Opening, deleting and bookmark toggling are handed to the activity's home object.
 * TextEntryDialog keeps its own draft text and leaves closing to the caller.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.model.SavedSite

/**
 * Maps a panel to its heading, and the else branch gives the generic menu heading to any panel not
 * named here.
 */
private fun panelTitle(panel: HomePanel, state: HomeState): String =
    when (panel) {
        HomePanel.ROOMS -> state.text("Мои комнаты", "My rooms")
        HomePanel.WINDOWS -> state.text("Окна", "Windows")
        HomePanel.OVERFLOW -> state.text("Остальные окна", "More windows")
        HomePanel.SETTINGS -> state.text("Настройки", "Settings")
        HomePanel.SEARCH -> state.text("Поисковая система", "Search engine")
        HomePanel.PROTECTION -> state.text("Защита сайтов", "Site protection")
        HomePanel.BACKGROUND_AUDIO -> state.text("Музыка в фоне", "Background audio")
        HomePanel.SAVED -> state.text("Сохранённое", "Saved")
        HomePanel.UPDATES -> state.text("Обновление Mouse", "Mouse updates")
        HomePanel.BOOKMARKS -> state.text("Избранное", "Bookmarks")
        HomePanel.HISTORY -> state.text("История", "History")
        // The account heading is one fixed string for both languages, so it does not go through
        // text.
        HomePanel.ACCOUNT -> "Mouse ID"
        HomePanel.AVATARS -> state.text("Твой Маус", "Your Mouse")
        HomePanel.PASSWORDS -> state.text("Пароли и логины", "Passwords and logins")
        HomePanel.SYNC -> state.text("Синхронизация", "Sync")
        HomePanel.DOWNLOADS -> state.text("Загрузки", "Downloads")
        HomePanel.SITE -> state.text("Эта страница", "This page")
        HomePanel.CUSTOMIZE -> state.text("Оформление и язык", "Appearance and language")
        HomePanel.APPS -> state.text("Приложения", "Apps")
        else -> state.text("Меню", "Menu")
    }

/**
 * When bookmarks is true, the rows are bookmarks and the trailing button toggles a bookmark by
 * url. When it is false, the rows are history under a clear button, and the trailing button
 * deletes one entry by id.
 */
@Composable
fun SitesPanel(
    activity: MainActivity,
    sites: List<SavedSite>,
    bookmarks: Boolean,
    done: () -> Unit,
) {
    val home = activity.home
    // An empty list shows only a placeholder and returns early, so the clear-history button never
    // appears when there is no history.
    if (sites.isEmpty()) {
        Text(
            home.text("Здесь пока пусто", "Nothing here yet"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(vertical = 20.dp),
        )
        return
    }
    // The 460 dp height cap makes a long list scroll inside the panel instead of growing it.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
        // The clear button is the first lazy item and is added only for history.
        if (!bookmarks) item {
            TextButton(
                onClick = {
                    home.clearHistory()
                },
                modifier = Modifier.testTag("clear_history"),
            ) {
                Text(home.text("Очистить историю", "Clear history"))
            }
        }
        // Keys come from item ids, so ids must be unique within the list, because the lazy list
        // rejects duplicate keys.
        items(sites.size, key = { sites[it].id }) { index ->
            val item = sites[index]
            // A row click hands the url to open first and then calls done, so the caller can close
            // the panel afterwards.
            ListRow(
                item.title,
                item.url,
                onClick = {
                    home.open(item.url)
                    done()
                },
                leading = {
                    Icon(if (bookmarks) Icons.Outlined.BookmarkBorder else Icons.Rounded.History, null)
                },
                trailing = {
                    IconButton(onClick = {
                        if (bookmarks) home.toggleBookmark(item.url)
                        else home.deleteHistory(item.id)
                    }) { Icon(if (bookmarks) Icons.Rounded.Bookmark else Icons.Rounded.Delete, null) }
                },
            )
        }
    }
}

/**
 * OK passes the current text to save only when it is not blank. It never calls dismiss itself, so
 * save must close the dialog.
 */
@Composable
fun TextEntryDialog(
    title: String,
    label: String,
    initial: String,
    dismiss: () -> Unit,
    save: (String) -> Unit,
) {
    // The draft survives recomposition, and because remember has no key, a later change to initial
    // does not reset it.
    var value by remember { mutableStateOf(initial) }
    GlassAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (value.isNotBlank()) save(value)
                }
            ) { Text("OK") }
        },
        dismissButton = { TextButton(dismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                label = { Text(label) },
                singleLine = true,
            )
        },
    )
}
