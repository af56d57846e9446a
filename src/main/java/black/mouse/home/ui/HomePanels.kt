/*
 * The home sheet's panels in their plainest form: the menu and the saved, settings, appearance,
 * search engine, protection, page, downloads, background audio, updates, account, passwords and
 * sync panels. Each is built on the row, action and state pieces that sit beside it in ui/.
 */
package black.mouse.home.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleEventObserver
import black.mouse.home.FlashDownloadsLoader
import black.mouse.home.HomeDownload
import black.mouse.home.MainActivity
import black.mouse.home.R
import black.mouse.home.flash.FlashActivity
import black.mouse.home.media.BackgroundAudioPowerState
import black.mouse.home.model.HomeLanguages
import black.mouse.home.model.HomeUrls
import black.mouse.home.model.SearchEngines
import black.mouse.home.tv.TvActivity
import black.mouse.home.vault.SiteLogin
import kotlinx.coroutines.launch

/**
 * Wraps ListRow with no second line, a leading icon and a test tag, so every navigation row in the
 * menu, saved and settings panels looks the same and can be found by a stable tag in UI tests.
 */
@Composable
private fun PanelRow(icon: ImageVector, title: String, tag: String, onClick: () -> Unit) {
    ListRow(title, null, onClick = onClick, modifier = Modifier.testTag(tag), leading = { Icon(icon, null) })
}

/**
 * Lists the top-level destinations. Most rows only pass a HomePanel value to open, while the Flash
 * and TV rows start their own activities directly from the given MainActivity.
 */
@Composable
internal fun MenuPanel(activity: MainActivity, open: (HomePanel) -> Unit) {
    val home = activity.home
    Column(Modifier.fillMaxWidth()) {
        PanelRow(Icons.Outlined.Bookmarks, home.text("Сохранённое", "Saved"), "menu_saved") { open(HomePanel.SAVED) }
        PanelRow(Icons.Outlined.Apps, home.text("Приложения", "Apps"), "menu_apps") { open(HomePanel.APPS) }
        // The page row shows only when the current window's url starts with "http", which covers
        // both http and https; a null window or null url makes the comparison false, so the row
        // stays hidden.
        if (home.current?.url?.startsWith("http") == true) {
            PanelRow(Icons.Outlined.Shield, home.text("Эта страница", "This page"), "menu_site") { open(HomePanel.SITE) }
        }
        PanelRow(Icons.Outlined.AccountCircle, "Mouse ID", "menu_account") { open(HomePanel.ACCOUNT) }
        PanelRow(Icons.Outlined.Settings, home.text("Настройки", "Settings"), "menu_settings") { open(HomePanel.SETTINGS) }
        // Flash is given the profile key, and the theme as "dark" or "light" taken from the
        // controller's dark flag. Tint Unspecified keeps the drawable's own colours instead of
        // tinting it like the vector icons.
        ListRow("Flash", null, onClick = {
            activity.startActivity(Intent(activity, FlashActivity::class.java).putExtra("profileKey", home.profileKey)
                .putExtra("theme", if (activity.controller.dark) "dark" else "light"))
        }, modifier = Modifier.testTag("menu_flash"), leading = { Icon(painterResource(R.drawable.home_flash), null, Modifier.size(24.dp), tint = Color.Unspecified) })
        // TV receives the current window's url, which is null when no window is open, together
        // with the same profile key that Flash gets.
        ListRow(home.text("Телевизор", "TV"), null, onClick = {
            activity.startActivity(Intent(activity, TvActivity::class.java).putExtra("url", home.current?.url).putExtra("profileKey", home.profileKey))
        }, modifier = Modifier.testTag("menu_tv"), leading = { Icon(painterResource(R.drawable.home_cast), null, Modifier.size(24.dp), tint = Color.Unspecified) })
    }
}

/**
 * Groups the four stored-data destinations; each row only forwards its HomePanel value to open and
 * keeps no state of its own.
 */
@Composable
internal fun SavedPanel(activity: MainActivity, open: (HomePanel) -> Unit) {
    val home = activity.home
    Column(Modifier.fillMaxWidth()) {
        PanelRow(Icons.Outlined.Bookmarks, home.text("Избранное", "Bookmarks"), "saved_bookmarks") { open(HomePanel.BOOKMARKS) }
        PanelRow(Icons.Outlined.History, home.text("История", "History"), "saved_history") { open(HomePanel.HISTORY) }
        PanelRow(Icons.Outlined.Download, home.text("Загрузки", "Downloads"), "saved_downloads") { open(HomePanel.DOWNLOADS) }
        PanelRow(Icons.Outlined.Key, home.text("Пароли и логины", "Passwords and logins"), "saved_passwords") { open(HomePanel.PASSWORDS) }
    }
}

/**
 * Each settings row only forwards a HomePanel value to open; the panels themselves are rendered by
 * whoever handles open.
 */
@Composable
internal fun SettingsPanel(activity: MainActivity, open: (HomePanel) -> Unit) {
    val home = activity.home
    Column(Modifier.fillMaxWidth()) {
        PanelRow(Icons.Outlined.Search, home.text("Поисковая система", "Search engine"), "settings_search") { open(HomePanel.SEARCH) }
        PanelRow(Icons.Outlined.Palette, home.text("Оформление и язык", "Appearance and language"), "settings_customize") { open(HomePanel.CUSTOMIZE) }
        PanelRow(Icons.Outlined.Shield, home.text("Защита сайтов", "Site protection"), "settings_protection") { open(HomePanel.PROTECTION) }
        PanelRow(Icons.Outlined.MusicNote, home.text("Музыка в фоне", "Background audio"), "settings_audio") { open(HomePanel.BACKGROUND_AUDIO) }
        PanelRow(Icons.Outlined.Sync, home.text("Синхронизация", "Sync"), "settings_sync") { open(HomePanel.SYNC) }
        PanelRow(Icons.Outlined.SystemUpdate, home.text("Обновление Mouse", "Mouse updates"), "settings_updates") { open(HomePanel.UPDATES) }
    }
}

/**
 * Hands the whole panel to UpdateSection, so any change to the updates UI belongs there.
 */
@Composable
internal fun UpdatesPanel(activity: MainActivity) = UpdateSection(activity)

/**
 * A radio row where both the row click and the RadioButton call onClick, so a tap anywhere on the
 * row selects it. The default modifier fills the width; callers inside a Row pass a weight
 * instead, so that two choices share the space.
 */
@Composable
private fun Choice(label: String, selected: Boolean, tag: String, modifier: Modifier = Modifier.fillMaxWidth(), onClick: () -> Unit) {
    Row(modifier.clickable(onClick = onClick).testTag(tag), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label)
    }
}

/**
 * Selection is read from home.theme and home.language on every composition, with no local state.
 * The theme keys "system", "light" and "dark" are both compared with home.theme and passed to
 * chooseTheme, so they must match the values that home stores.
 */
@Composable
internal fun CustomizePanel(activity: MainActivity) {
    val home = activity.home
    Column(Modifier.fillMaxWidth()) {
        listOf("system" to home.text("Как в системе", "System"), "light" to home.text("Светлая", "Light"), "dark" to home.text("Тёмная", "Dark")).forEach { (value, label) ->
            Choice(label, home.theme == value, "theme_$value") { home.chooseTheme(value) }
        }
        // Languages are labelled by their raw code, and each one gets the test tag
        // language_<code>.
        HomeLanguages.translated.forEach { code ->
            Choice(code, home.language == code, "language_$code") { home.chooseLanguage(code) }
        }
    }
}

/**
 * Choosing an engine writes home.searchEngine, calls home.changed() and then done, so the new
 * choice is recorded before control returns to the caller.
 */
@Composable
internal fun SearchEnginesPanel(activity: MainActivity, done: () -> Unit) {
    val home = activity.home
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp)) {
        // The count and each row both call choices with the same ru flag. An index therefore stays
        // in range only while choices returns a list of the same length for the same flag.
        items(SearchEngines.choices(home.ru).size) { index ->
            val (id, name) = SearchEngines.choices(home.ru)[index]
            // The trailing RadioButton gets a null onClick, so only the row handles taps and an
            // engine is never set twice.
            ListRow(name, null, onClick = { home.searchEngine = id; home.changed(); done() }, modifier = Modifier.testTag("engine_$id"),
                leading = { SearchEngineIcon(id, null, Modifier.size(24.dp)) },
                trailing = { RadioButton(home.searchEngine == id, null) })
        }
    }
}

/**
 * Combines the global ad-block switch, kept on home, with a per-site exclusion switch and a status
 * line, both taken from the controller's filter.
 */
@Composable
internal fun ProtectionPanel(activity: MainActivity) {
    val home = activity.home
    val filter = activity.controller.filter
    // With no current window the url becomes empty, and the per-site row then depends only on what
    // HomeUrls.origin returns for it.
    val url = home.current?.url.orEmpty()
    // The state is keyed on url, so moving to another page reads the exclusion from the filter
    // again instead of keeping the old page's value.
    var excluded by remember(url) { mutableStateOf(filter.isSiteExcluded(url)) }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(home.text("Блокировать рекламу", "Block ads"), Modifier.weight(1f))
            Switch(home.blockAds, { home.blockAds = it; home.changed() }, Modifier.testTag("protection_block_ads"))
        }
        // The per-site row appears only when HomeUrls.origin gives a non-null value for the url.
        if (HomeUrls.origin(url) != null) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(home.text("Защита на ${HomeUrls.host(url)}", "Protection on ${HomeUrls.host(url)}"), Modifier.weight(1f))
            // The switch shows protection as on when the site is not excluded. Turning it off asks
            // the filter to exclude the site (true). The local flag flips only in the success
            // callback; on failure the error message goes to activity.notify and the switch stays
            // where it was.
            Switch(!excluded, { on -> filter.setSiteExcluded(url, !on).accept({ excluded = !on }, { error -> activity.notify(error.message.orEmpty()) }) }, Modifier.testTag("protection_site"))
        }
        // filter.status() is called again on every recomposition rather than being remembered.
        Text(filter.status(), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Renders nothing and returns early when there is no current window.
 */
@Composable
internal fun SitePanel(activity: MainActivity, openProtection: () -> Unit, close: () -> Unit) {
    val home = activity.home
    val window = home.current ?: return
    Column(Modifier.fillMaxWidth()) {
        // A blank title falls back to the host of the window's url.
        Text(window.title.ifBlank { HomeUrls.host(window.url) })
        Text(window.url, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The saved state depends on an exact url match against the bookmarks, so a url that
        // differs by a single character counts as unsaved. Toggling then closes the panel.
        val saved = home.bookmarks.any { it.url == window.url }
        TextButton({ home.toggleBookmark(window.url); close() }, Modifier.testTag("site_bookmark")) {
            Text(if (saved) home.text("Убрать из избранного", "Remove bookmark") else home.text("В избранное", "Bookmark"))
        }
        TextButton(openProtection, Modifier.testTag("site_protection")) { Text(home.text("Защита сайтов", "Site protection")) }
    }
}

/**
 * Merges the activity's own downloads with Flash transfers loaded for the current profile into one
 * list.
 */
@Composable
internal fun DownloadsPanel(activity: MainActivity) {
    val home = activity.home
    // The Flash list is keyed on the profile key, so switching profile starts again from empty
    // until the effect below has reloaded it.
    val flash = remember(home.profileKey) { mutableStateOf(emptyList<HomeDownload>()) }
    LaunchedEffect(home.profileKey) {
        // Any failure in the loader yields an empty list, so a Flash error hides only the Flash
        // items. Each transfer is mapped to a HomeDownload that carries source "Flash" and its
        // transfer and file ids.
        flash.value = runCatching { FlashDownloadsLoader(activity, home.profileKey).load() }.getOrDefault(emptyList()).map {
            HomeDownload(it.name, it.size, true, uri = it.uri, profileKey = home.profileKey, source = "Flash", flashTransferId = it.transferId, flashFileId = it.fileId)
        }
    }
    // Own downloads must match both the profile and the private mode; Flash items are appended
    // after them without the private-mode check. For example, two matching downloads plus one
    // Flash item give three rows.
    val items = activity.downloads.filter { it.profileKey == home.profileKey && it.privateMode == home.privateMode } + flash.value
    // An empty merged list shows the placeholder and returns before the LazyColumn is built.
    if (items.isEmpty()) {
        Text(home.text("Здесь пока пусто", "Nothing here yet"), Modifier.padding(vertical = 20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // The row content is rebuilt only when the merged list changes.
    val content = remember(items) { DownloadItemContent(items, activity, home) }
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 460.dp).testTag("downloads_list")) {
        // The ids are used as LazyColumn keys, so they must be unique across both sources, because
        // Compose rejects duplicate keys.
        items(items.size, { items[it].id }) { index -> content(this, index) }
    }
}

/**
 * Reads the power state once and reads it again on every lifecycle event of the activity, so the
 * message updates when the user comes back from system settings.
 */
@Composable
internal fun BackgroundAudioPanel(activity: MainActivity) {
    val home = activity.home
    var power by remember { mutableStateOf(BackgroundAudioPowerState.read(activity)) }
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, _ -> power = BackgroundAudioPowerState.read(activity) }
        activity.lifecycle.addObserver(observer)
        // Whatever BackgroundAudioDisposeEffect returns is what runs when the activity changes or
        // the panel leaves composition.
        BackgroundAudioDisposeEffect(activity, observer)
    }
    val state = power
    // The branches are checked in order. An unknown state comes first, then a background
    // restriction or low-power standby, then battery saver, which warns only when the app is not
    // exempt from optimisation. For example, battery saver on with the exemption granted and no
    // restriction gives the "keeps playing" message.
    Text(
        when {
            state == null -> home.text("Состояние питания неизвестно", "The power state is unknown")
            state.backgroundRestricted || state.lowPowerStandby -> home.text("Система может остановить музыку в фоне", "The system may stop background audio")
            state.powerSave && !state.optimizationExempt -> home.text("Экономия заряда может прервать музыку", "Battery saver may interrupt audio")
            else -> home.text("Музыка играет в фоне", "Audio keeps playing in the background")
        },
        Modifier.testTag("background_audio_state"),
    )
}

/**
 * Shows either the signed-in account or a create/sign-in form, chosen from the account state flow.
 */
@Composable
internal fun AccountPanel(activity: MainActivity, open: (HomePanel) -> Unit) {
    val home = activity.home
    val state by activity.account.state.collectAsState()
    val scope = rememberCoroutineScope()
    // An empty error string means no message. While working is true, the submit and sign-out
    // buttons are disabled.
    val error = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    val password = remember { mutableStateOf(TextFieldValue()) }
    val passwordVisible = remember { mutableStateOf(false) }
    // generation and restoreFocus are read here only by being passed to AccountPanelDisposeEffect.
    val generation = remember { mutableIntStateOf(0) }
    val restoreFocus = remember { mutableStateOf(false) }
    var registering by remember { mutableStateOf(true) }
    DisposableEffect(activity) {
        // The observer does nothing itself. It is registered on the lifecycle and then handed,
        // together with the password states, to AccountPanelDisposeEffect, whose result runs on
        // dispose.
        val observer = LifecycleEventObserver { _, _ -> }
        activity.lifecycle.addObserver(observer)
        AccountPanelDisposeEffect(activity, observer, home, generation, restoreFocus, passwordVisible, password)
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The signed-in view needs both the authenticated phase and a startup that is not locked;
        // otherwise the form is shown even for an authenticated account.
        if (state.phase == "authenticated" && !activity.startupLocked) {
            Text("${state.name} · ${state.accountId}", Modifier.testTag("account_signed_in"))
            // The recovery code is shown only while it is non-null. The acknowledge helper returns
            // a function, and that function is invoked inside the coroutine.
            state.recoveryCode?.let { code ->
                Text(home.text("Код восстановления: $code", "Recovery code: $code"))
                TextButton({ scope.launch { AccountPanelAcknowledgeRecovery(activity, error)() } }) { Text(home.text("Я сохранил код", "I saved the code")) }
            }
            AvatarProfileSection(activity) { open(HomePanel.AVATARS) }
            // working is set before the launch, so the button is disabled at once; the sign-out
            // helper receives working so that it can clear it.
            OutlinedButton({ working.value = true; scope.launch { AccountPanelSignOut(activity, open, error, working)() } }, Modifier.testTag("account_sign_out"), enabled = !working.value) {
                Text(home.text("Выйти", "Sign out"))
            }
        } else {
            AvatarProfileSection(activity) { open(HomePanel.AVATARS) }
            Row {
                Choice(home.text("Создать", "Create"), registering, "account_mode_register", Modifier.weight(1f)) { registering = true }
                Choice(home.text("Войти", "Sign in"), !registering, "account_mode_sign_in", Modifier.weight(1f)) { registering = false }
            }
            // Names are cut to 40 characters. The number keeps only digits, up to 19, so "12a34"
            // becomes "1234". A 19-digit value above the Long range fails toLongOrNull and
            // triggers the missing-number message.
            if (registering) OutlinedTextField(name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth().testTag("account_name"), label = { Text(home.text("Имя", "Name")) }, singleLine = true)
            else OutlinedTextField(number.value, { number.value = it.filter(Char::isDigit).take(19) }, Modifier.fillMaxWidth().testTag("account_number"), label = { Text("Mouse ID") }, singleLine = true)
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth().testTag("account_password"), label = { Text(home.text("Пароль", "Password")) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            Button(
                {
                    // Registering needs a non-blank name, and signing in needs a number that
                    // parses as a Long. The password is not checked here.
                    val missing = when {
                        registering && name.value.isBlank() -> home.text("Введи имя", "Enter your name")
                        !registering && number.value.toLongOrNull() == null -> home.text("Введи номер Mouse ID", "Enter your Mouse ID number")
                        else -> null
                    }
                    if (missing != null) {
                        error.value = missing
                        return@Button
                    }
                    working.value = true
                    error.value = ""
                    // The password is copied into a char array and the field is cleared before the
                    // launch, so the text does not stay in the field. When registering, the number
                    // is usually empty, so null is passed.
                    val chars = password.value.text.toCharArray()
                    password.value = TextFieldValue()
                    scope.launch { AccountPanelAuthenticate(activity, registering, number.value.toLongOrNull(), chars, name, error, working)() }
                },
                Modifier.fillMaxWidth().testTag("account_submit"),
                enabled = !working.value,
            ) { Text(if (registering) home.text("Создать Mouse ID", "Create Mouse ID") else home.text("Войти", "Sign in")) }
        }
        // The error line is shared by both branches and shows whenever the message is non-empty.
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("account_error"))
    }
}

/**
 * Lists the vault's saved logins once it is unlocked, and handles unlocking, turning on
 * fingerprint unlock, revealing a login and deleting one.
 */
@Composable
internal fun PasswordsPanel(activity: MainActivity) {
    val home = activity.home
    val vault = activity.vault
    val state by vault.state.collectAsState()
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val revealed = remember { mutableStateOf<SiteLogin?>(null) }
    val remove = remember { mutableStateOf<SiteLogin?>(null) }
    // Keyed on the vault, so a different vault instance starts from an empty list.
    val rows = remember(vault) { mutableStateOf(emptyList<SiteLogin>()) }
    // A lock (or another vault) forgets the revealed login and the rows.
    DisposableEffect(vault, state.unlocked) { PasswordsPanelDisposable(revealed, rows) }
    // An unlock drops the error an action left while the vault was locked.
    LaunchedEffect(vault, state.unlocked) { if (state.unlocked) error.value = null }
    // Rows reload whenever the vault, its unlock state or the refresh counter changes. removeRow
    // receives refresh, which lets it trigger a reload, and a failing list yields no rows.
    LaunchedEffect(vault, state.unlocked, refresh.intValue) {
        rows.value = if (state.unlocked) runCatching { vault.list() }.getOrDefault(emptyList()) else emptyList()
    }
    Column(Modifier.fillMaxWidth()) {
        if (!state.unlocked) {
            // busy is set before the launch so the button disables at once; runPasswordsUnlock
            // receives busy.
            Button({ busy.value = true; scope.launch { runPasswordsUnlock(activity, busy) } }, Modifier.testTag("passwords_unlock"), enabled = !busy.value) {
                Text(home.text("Открыть пароли", "Unlock passwords"))
            }
        } else {
            // Fingerprint unlock is offered only while it is not yet enabled and the vault reports
            // that it is available.
            if (!state.biometricEnabled && vault.biometricAvailable()) TextButton({ busy.value = true; scope.launch { enableBiometricsOrReport(vault, activity, home, error, busy) } }) {
                Text(home.text("Открывать отпечатком", "Unlock with fingerprint"))
            }
            // Count, keys and rows come from the one list this composition read.
            val list = rows.value
            val content = remember(list, vault) { PasswordsPanelItemContent(list, scope, activity, vault, home, revealed, remove) }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 400.dp).testTag("passwords_list")) {
                items(list.size, { list[it].id }) { index -> content(this, index) }
            }
            // The revealed login is shown in plain text below the list until revealed is cleared.
            revealed.value?.let { Text("${it.username} · ${it.password}", Modifier.testTag("password_revealed")) }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // The confirm dialog shows while remove holds a row. Both buttons clear remove first; only
    // confirm then launches removeRow.
    remove.value?.let { row ->
        GlassAlertDialog(
            onDismissRequest = { remove.value = null },
            confirmButton = { TextButton({ remove.value = null; scope.launch { removeRow(vault, row, home, refresh, error) } }, Modifier.testTag("password_remove_confirm")) { Text(home.text("Удалить", "Delete")) } },
            dismissButton = { TextButton({ remove.value = null }) { Text(home.strings.cancel) } },
            title = { Text(HomeUrls.host(row.origin)) },
        )
    }
}

@Composable
internal fun SyncPanel(activity: MainActivity) {
    val home = activity.home
    // When configSync returns null, the panel shows the sign-in prompt and returns.
    val sync = activity.configSync()
    val scope = rememberCoroutineScope()
    if (sync == null) {
        Text(home.text("Войди в Mouse ID, чтобы синхронизировать Дом", "Sign in to Mouse ID to sync your Home"))
        return
    }
    val state by sync.state.collectAsState()
    Column(Modifier.fillMaxWidth()) {
        // A non-empty error takes the place of the phase text.
        Text(state.error.ifEmpty { state.phase }, Modifier.testTag("sync_state"))
        Button({ scope.launch { SyncPanelSyncAction(activity)() } }, Modifier.testTag("sync_now")) { Text(home.text("Синхронизировать", "Sync now")) }
        // Runs the forced sync action, which is separate from the normal one above; both are
        // launched in the panel's coroutine scope.
        TextButton({ scope.launch { SyncPanelForcedSyncAction(activity)() } }) { Text(home.text("Синхронизировать заново", "Force sync")) }
    }
}
