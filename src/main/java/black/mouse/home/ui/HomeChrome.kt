/*
 * The browser chrome pieces BrowserChrome lays out, in their plainest form: the tab strip, the
 * address bar with its suggestions, the progress edge, the history strip, the page surface that
 * hosts the Gecko view, the playback bar and the start surface with the rooms' windows. Also the
 * small shared pieces the panels and tiles call: ListRow, AppIcon, HomeWindowTile and modifiers.
 */
package black.mouse.home.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tab
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import black.mouse.home.MainActivity
import black.mouse.home.R
import black.mouse.home.engine.HomeController
import black.mouse.home.engine.HomeGeckoView
import black.mouse.home.engine.HomePreviewKey
import black.mouse.home.engine.PageStatus
import black.mouse.home.media.HomeMediaController
import black.mouse.home.model.HomeRoom
import black.mouse.home.model.HomeState
import black.mouse.home.model.HomeUrls
import black.mouse.home.model.HomeWindow
import black.mouse.home.model.InstalledWebApp
import black.mouse.home.model.RoomWindowLayout
import black.mouse.home.search.SearchSuggestionContext
import black.mouse.home.search.SearchSuggestionPolicy
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import org.mozilla.geckoview.GeckoSession

/** A suspending action a panel runs, such as a sync. */
fun interface HomeAction {
    /**
     * The suspend operator lets a panel run the action as `action()` from inside a coroutine, and
     * being a fun interface it can be written as a plain suspending lambda.
     */
    suspend operator fun invoke()
}

/** One row of a lazy list, drawn by index. */
interface LazyListContent {
    /**
     * Called once for each index from a lazy list's items block, with that item's scope passed in
     * so the row can use scope-only modifiers.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int)
}

/**
 * Bound to the main looper when this file's top-level values are initialised, so anything posted
 * through it runs on the UI thread.
 */
internal val glassMainHandler = Handler(Looper.getMainLooper())

/**
 * The `as` cast throws ClassCastException when the composition's context is not a MainActivity, so
 * every composable here that calls it must be hosted directly in that activity.
 */
@Composable
private fun activity(): MainActivity = LocalContext.current as MainActivity

/** The window's backdrop for the chosen background name. */
internal fun homeBackdrop(state: HomeState): Brush = Brush.verticalGradient(
    when (state.background) {
        "sea" -> listOf(Color(0xFF1B4E6B), Color(0xFF7FB7C9))
        "aurora" -> listOf(Color(0xFF233B3A), Color(0xFF6BA58E))
        "plain" -> listOf(Color(0xFF44464F), Color(0xFF44464F))
        else -> listOf(Color(0xFF3B3150), Color(0xFFB98A8F))
    },
)

/**
 * Paints only a rounded rectangle of the tint at the given radius behind whatever the modifier
 * chain wraps; where it sits in the chain decides whether padding is covered.
 */
internal fun Modifier.glassBackdrop(frame: PageGlass?, tint: Color, radius: Dp): Modifier =
    background(tint, RoundedCornerShape(radius))

/**
 * While the pager scrolls, neighbouring pages are composed alongside the current one, so tagging
 * only the current page keeps a tag such as "room_rename" unique.
 */
internal fun Modifier.currentPageTag(currentPage: Boolean, tag: String): Modifier =
    if (currentPage) testTag(tag) else this

/**
 * Returns false and changes nothing when the page has no room; otherwise it selects that room by
 * id and then syncs the controller.
 */
internal fun selectHomeRoom(activity: MainActivity, page: Int): Boolean {
    // getOrNull covers both a negative page and one past the end: with three rooms, page 3 returns
    // false here.
    val room = activity.home.rooms.getOrNull(page) ?: return false
    activity.home.selectRoom(room.id)
    // Syncing comes after the selection, so the controller runs with the new active room already
    // set.
    activity.controller.sync()
    return true
}

/** Opens a new guest home in place of the locked one; the account's data stays on the device. */
internal suspend fun restoreAlternateUnlock(activity: MainActivity) {
    // The new guest profile becomes current before restoreHome runs, so the restore works on the
    // guest home rather than the locked one.
    activity.home.switchProfile(activity.home.newGuest())
    activity.restoreHome()
}

@Composable
fun ListRow(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
) {
    // clickable comes before padding, so the vertical padding is part of the tap target too, as
    // are the leading and trailing slots.
    Row(modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        leading()
        Spacer(Modifier.width(12.dp))
        // Weighting the text column gives it only the width that is left over, so a long title
        // ellipsizes instead of pushing trailing off screen.
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle leaves out the second line entirely, so the row is shorter than one
            // with a subtitle.
            if (subtitle != null) Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/**
 * The icon is looked up from the app's start URL, drawn at a fixed 32dp.
 */
@Composable
internal fun AppIcon(activity: MainActivity, app: InstalledWebApp) = SiteIcon(activity, app.startUrl, Modifier.size(32.dp))

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HomeWindowTile(
    activity: MainActivity,
    window: HomeWindow,
    radius: Dp,
    currentPage: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    // A preview is used only while the key it was stored under still has the window's current URL;
    // if the tile was captured on one page and the window has since navigated elsewhere, this is
    // null and the tile falls back to the site icon.
    val preview = activity.controller.previews[window.id]?.takeIf { activity.controller.previewKeys[window.id]?.url == window.url }
    // The tile of the home's active window gets the primaryContainer colour, and every other tile
    // gets surfaceVariant.
    val active = window.id == activity.home.activeWindowId
    // clip comes before background so the fill follows the rounded corners, and padding comes last
    // so tap and long press cover the whole tile.
    Column(
        Modifier.fillMaxSize().clip(RoundedCornerShape(radius))
            .background(if (active) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onTap, onLongClick = onLongPress)
            .testTag("window_${window.id}")
            .padding(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A window still on the start URL is labelled as a new window; otherwise it shows its
            // title, or the URL's host when the title is blank.
            Text(
                if (window.url == HomeUrls.START) activity.home.text("Новое окно", "New window") else window.title.ifBlank { HomeUrls.host(window.url) },
                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge,
            )
            // Lists every room except the window's own, so this is empty when the home has a
            // single room.
            val rooms = activity.home.rooms.filter { it.id != window.roomId }
            // The menu's open flag lives in this tile's composition and resets when the tile
            // leaves it.
            var moving by remember { mutableStateOf(false) }
            // Private windows, and homes with no other room, get no move button at all.
            if (!window.privateMode && rooms.isNotEmpty()) Box {
                IconButton({ moving = true }, Modifier.size(28.dp).testTag("window_move_${window.id}")) { Icon(Icons.AutoMirrored.Outlined.DriveFileMove, activity.home.text("В другую комнату", "To another room")) }
                DropdownMenu(moving, { moving = false }) {
                    // Each entry closes the menu first and then moves the window into the chosen
                    // room by id.
                    rooms.forEach { room -> DropdownMenuItem({ Text(room.name) }, { moving = false; activity.home.moveWindow(window.id, room.id) }, Modifier.testTag("move_to_${room.id}")) }
                }
            }
            // Closing updates the home's model and then syncs the controller, in that order.
            IconButton({ activity.home.closeWindow(window.id); activity.controller.sync() }, Modifier.size(28.dp).testTag("window_close_${window.id}")) {
                Icon(Icons.Outlined.Close, activity.home.text("Закрыть окно", "Close window"))
            }
        }
        // The preview fills the remaining height, cropped; without one, only windows away from the
        // start URL show a 28dp site icon, so a fresh start window shows just its title row.
        if (preview != null) Image(preview.asImageBitmap(), null, Modifier.fillMaxWidth().weight(1f).testTag("window_preview_${window.id}"), contentScale = ContentScale.Crop)
        else if (window.url != HomeUrls.START) SiteIcon(activity, window.url, Modifier.size(28.dp))
    }
}

@Composable
internal fun HomeTabStrip(controller: HomeController, readerActive: Boolean, container: Boolean, onOpenMenu: (HomePanel) -> Unit) {
    val home = activity().home
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The current preview is captured before the overview is toggled, in that order, on each
        // press.
        TextButton({ controller.captureCurrentPreview(); controller.toggleOverview() }, Modifier.testTag("home_windows")) {
            // The lock icon shows in private mode, and the count beside it is the size of the
            // home's visibleWindows list.
            Icon(if (home.privateMode) Icons.Outlined.Lock else Icons.Outlined.Tab, null)
            Spacer(Modifier.width(6.dp))
            Text("${home.visibleWindows.size}")
        }
        Spacer(Modifier.weight(1f))
        // The button returning from reader view to the original page appears only while reader
        // view is active.
        if (readerActive) TextButton(controller::reopenOriginalFromReader) { Text(home.text("Оригинал", "Original")) }
        // The last argument here follows home.privateMode; the glasses button below always passes
        // true, and the room grid's add tile passes false.
        IconButton({ controller.open(HomeUrls.START, true, home.privateMode) }, Modifier.testTag("home_new_window")) {
            Icon(Icons.Outlined.Add, home.text("Новое окно", "New window"))
        }
        IconButton({ controller.open(HomeUrls.START, true, true) }, Modifier.testTag("home_private_window")) {
            // Color.Unspecified leaves the drawable's own colours untinted.
            Icon(painterResource(R.drawable.home_private_glasses), home.text("Приватное окно", "Private window"), Modifier.size(24.dp), tint = Color.Unspecified)
        }
        IconButton({ onOpenMenu(HomePanel.MENU) }, Modifier.testTag("home_menu")) { Icon(Icons.Outlined.Menu, home.text("Меню", "Menu")) }
    }
}

@Composable
internal fun HomeAddressBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSubmit: () -> Unit,
    security: Boolean,
    status: PageStatus,
    internal: Boolean,
    expand: () -> Unit,
    menu: Boolean,
    paintedSuggestions: Boolean,
    onFocusChanged: (Boolean) -> Unit,
    clearAddress: () -> Unit,
    openFind: () -> Unit,
    startNavigation: () -> Unit,
    reload: () -> Unit,
    stop: () -> Unit,
    reloadFromOrigin: () -> Unit,
    openSummary: () -> Unit,
    reopenOriginal: () -> Unit,
    tooltipHost: HomeController,
) {
    val activity = activity()
    val home = activity.home
    // Mirrors the field's focus locally, because the suggestion logic and the trailing icon both
    // read it.
    var focused by remember { mutableStateOf(false) }
    // Only becomes true through typing in the field, so text put into the draft by other code does
    // not start suggestion lookups.
    var edited by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf<VisibleSuggestions?>(null) }
    // Suggestions are enabled when the caller paints them or the field is focused; the bundle is
    // the effect's key, so any change in draft, focus, edit flag or enablement restarts the
    // lookup.
    val input = SuggestionInput(draft, focused, edited, paintedSuggestions || focused)
    // Each new input cancels the run before it; a draft has to stay the same for 150 ms to reach
    // suggest, so typing "ca" then "cat" 100 ms apart looks up only "cat".
    LaunchedEffect(input) {
        // An unfocused, unedited or disabled field clears the suggestions at once, without waiting
        // for the delay.
        if (!input.focused || !input.edited || !input.enabled) {
            visible = null
            return@LaunchedEffect
        }
        delay(150)
        // Records the search engine, private mode and profile that were current when the lookup
        // ran, so results can be checked later against the current mode.
        val owner = SearchSuggestionContext(home.searchEngine, home.privateMode, true, home.profileKey)
        // The query is kept with its rows so the rows can be matched against the draft as it
        // stands when they are drawn.
        visible = VisibleSuggestions(input.query, owner, activity.suggestions.suggest(input.query))
    }
    // Loading is marked by the page when a load starts, not by the submit.
    val submit = { edited = false; onSubmit() }
    // Open state of the page's overflow menu, kept apart from the move menus on the window tiles.
    var pageMenu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Every typed change sets edited before passing the text up; the trailing slot shows
            // Clear for a focused, non-empty field, otherwise Stop while loading, otherwise
            // Reload.
            OutlinedTextField(
                draft,
                { edited = true; onDraftChange(it) },
                Modifier.weight(1f).testTag("address_bar").onFocusChanged { focused = it.isFocused; onFocusChanged(it.isFocused) },
                singleLine = true,
                leadingIcon = { Icon(if (security) Icons.Outlined.Lock else Icons.Outlined.Search, null) },
                trailingIcon = {
                    if (focused && draft.isNotEmpty()) IconButton(clearAddress) { Icon(Icons.Outlined.Close, home.text("Очистить", "Clear")) }
                    else if (status.loading) IconButton(stop, Modifier.testTag("address_stop")) { Icon(Icons.Outlined.Close, home.text("Остановить", "Stop")) }
                    else IconButton(reload, Modifier.testTag("address_reload")) { Icon(Icons.Outlined.Refresh, home.text("Обновить", "Reload")) }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { submit() }),
                shape = RoundedCornerShape(14.dp),
            )
            // The overflow menu exists only when menu is true; internal pages get an Original
            // entry where other pages get Reader.
            if (menu) Box {
                IconButton({ pageMenu = true }, Modifier.testTag("page_menu")) { Icon(Icons.Outlined.MoreVert, home.text("Меню страницы", "Page menu")) }
                DropdownMenu(pageMenu, { pageMenu = false }) {
                    DropdownMenuItem({ Text(home.text("Найти на странице", "Find in page")) }, { pageMenu = false; openFind() }, Modifier.testTag("page_find"))
                    DropdownMenuItem({ Text(home.text("Обновить без кэша", "Reload from origin")) }, { pageMenu = false; reloadFromOrigin() }, Modifier.testTag("page_reload_origin"))
                    if (internal) DropdownMenuItem({ Text(home.text("Оригинал", "Original")) }, { pageMenu = false; reopenOriginal() }, Modifier.testTag("page_original"))
                    else DropdownMenuItem({ Text(home.text("Режим чтения", "Reader")) }, { pageMenu = false; openSummary() }, Modifier.testTag("page_reader"))
                }
            }
        }
        // The find bar sits below the field whenever the controller reports it visible, and acts
        // on the active session.
        if (activity.controller.findVisible) FindBar(activity, activity.controller.activeSession)
        // Stale or cross-mode results are hidden: rows fetched for "cat" disappear once the draft
        // reads "cats", and rows fetched in private mode are not shown in normal mode.
        val shown = visible?.takeIf { it.query == draft && it.owner.privateMode == home.privateMode }
        if (shown != null) {
            // The choices pair the rows with the policy's eligibility check, and that check
            // decides whether a tapped row does anything.
            val choices = SearchSuggestionChoices(shown.rows, SearchSuggestionPolicy::eligibleQuery)
            LazyColumn(Modifier.fillMaxWidth().testTag("address_suggestions")) {
                items(choices.rows.size) { index ->
                    val row = choices.rows[index]
                    // An accepted row replaces the draft and is then submitted; a row that choices
                    // does not accept ignores the tap.
                    ListRow(row, null, onClick = { if (choices.accepts(row)) { onDraftChange(row); submit() } }, modifier = Modifier.testTag("suggestion_$index"),
                        leading = { Icon(Icons.Outlined.Search, null) })
                }
            }
        }
    }
}

/** Finds text in the page through the session's finder; leaving it clears the page's results. */
@Composable
private fun FindBar(activity: MainActivity, session: GeckoSession?) {
    // A session change starts the finder over: the result below is keyed on the session, while the
    // typed query stays.
    val home = activity.home
    var query by remember { mutableStateOf("") }
    // Keyed on the session, so switching pages resets the shown count to empty.
    var result by remember(session) { mutableStateOf<GeckoSession.FinderResult?>(null) }
    // FindPageDisposable is the effect's dispose handler, so it runs when the bar leaves
    // composition or the session changes.
    DisposableEffect(session) { FindPageDisposable(session) }
    // With no session, or a session without a finder, nothing happens; otherwise the finder's
    // asynchronous result replaces the shown count when it arrives.
    val find = { text: String?, flags: Int -> session?.finder?.find(text, flags)?.accept({ result = it }); Unit }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Each keystroke searches the new text forwards with no flags.
        OutlinedTextField(query, { query = it; find(it, 0) }, Modifier.weight(1f).testTag("find_query"), singleLine = true,
            placeholder = { Text(home.text("Найти на странице", "Find in page")) })
        // Shows current/total, such as 2/7, and stays empty until the first result arrives.
        Text(result?.let { "${it.current}/${it.total}" }.orEmpty(), Modifier.padding(horizontal = 6.dp).testTag("find_count"))
        // A null search string repeats the last search, here with the backwards flag set; Next
        // repeats it forwards with no flags.
        IconButton({ find(null, GeckoSession.FINDER_FIND_BACKWARDS) }, Modifier.testTag("find_previous")) { Icon(Icons.Outlined.KeyboardArrowUp, home.text("Предыдущее", "Previous")) }
        IconButton({ find(null, 0) }, Modifier.testTag("find_next")) { Icon(Icons.Outlined.KeyboardArrowDown, home.text("Следующее", "Next")) }
        IconButton(activity.controller::closeFind, Modifier.testTag("find_close")) { Icon(Icons.Outlined.Close, home.text("Закрыть", "Close")) }
    }
}

@Composable
internal fun HomeEdgeStrip(progress: MutableFloatState) {
    // The page's status is read from the controller here, not passed in, so the strip follows the
    // controller's current status.
    val status = activity().controller.currentStatus
    // While loading, the page's percentage is scaled to a fraction, so 40 becomes 0.4; otherwise
    // the caller's float state decides.
    val value = if (status.loading) status.progress / 100f else progress.floatValue
    // A value of zero or below hides the strip, so it takes no space while idle.
    if (value > 0f) LinearProgressIndicator({ value }, Modifier.fillMaxWidth().height(2.dp).testTag("page_progress"))
}

@Composable
internal fun SurfaceHistoryStrip(background: Color, urls: List<String>, openOverview: () -> Unit, activate: (String) -> Unit) {
    // The first item opens the overview, and one chip follows for each URL, in list order.
    LazyRow(Modifier.fillMaxWidth().background(background).padding(horizontal = 8.dp).testTag("history_strip")) {
        item { IconButton(openOverview) { Icon(Icons.Outlined.Tab, null) } }
        // A chip shows only the URL's host, but a tap passes the full URL to activate.
        items(urls.size) { index -> AssistChip({ activate(urls[index]) }, { Text(HomeUrls.host(urls[index]), maxLines = 1) }, Modifier.padding(end = 6.dp)) }
    }
}

@Composable
internal fun HomeSurfaceHost(
    activeSession: GeckoSession?,
    visible: Boolean,
    showGlass: Boolean,
    onDraftChange: (String) -> Unit,
    onSubmit: () -> Unit,
    ready: Boolean,
    message: String?,
    profileKey: String,
    privateMode: Boolean,
    topInset: Dp,
    bottomInset: Dp,
    edgeColor: Color,
    surfaceError: String?,
    refresh: () -> Unit,
    retryStartup: () -> Unit,
    progress: MutableFloatState,
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    val activity = activity()
    val home = activity.home
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Box(modifier.padding(top = topInset, bottom = bottomInset)) {
        // The factory builds the Gecko view once; update runs again on recomposition and hands it
        // the visibility, session, colours, progress, focus and keyboard, along with the inverse
        // of privateMode.
        AndroidView(
            factory = { HomeGeckoView(it) },
            modifier = Modifier.fillMaxSize().testTag("page_surface"),
            update = { view -> applyBrowserView(view, visible, activeSession, activity.controller, edgeColor, !privateMode, progress, focusManager, keyboard) },
        )
        // Only the first matching overlay is drawn: a startup message wins, then a spinner until
        // ready, then the reader-mode marker, then any other surface error.
        when {
            message != null -> MessagePage(message, home.text("Повторить", "Retry"), retryStartup)
            !ready -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            // This exact error value shows the reader-mode page, whose button calls refresh.
            surfaceError == "READER-MODE" -> MessagePage(home.text("Режим чтения", "Reader mode"), home.text("Оригинал", "Original"), refresh)
            surfaceError != null -> MessagePage(surfaceError, home.text("Обновить", "Reload"), refresh)
        }
        // As the last child of the Box, the loading bar draws above both the page and any overlay.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
    }
}

@Composable
internal fun HomePlaybackHost(nowPlaying: HomeMediaController.NowPlaying?, controller: HomeMediaController, modifier: Modifier = Modifier) {
    // Nothing is composed while nothing is playing, so the caller's modifier takes no space.
    if (nowPlaying == null) return
    // The player is shown with overview set to false.
    Box(modifier) { HomeMediaPlayer(activity(), nowPlaying, overview = false) }
}

/** The start surface: a search field, the active room's windows, and the assistant when open. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HomeScreen(
    requestDismiss: () -> Unit,
    states: Map<String, Boolean>,
    profileName: String,
    networkLearning: Boolean,
    openAssistant: (String) -> Unit,
) {
    val activity = activity()
    val home = activity.home
    val controller = activity.controller
    val focus = LocalFocusManager.current
    Column(Modifier.fillMaxSize().padding(12.dp).testTag("home_start")) {
        // The field edits the controller's shared address draft directly, and Go submits it
        // through the controller.
        OutlinedTextField(
            controller.addressDraft,
            controller::setAddressDraft,
            Modifier.fillMaxWidth().testTag("start_address"),
            placeholder = { Text(home.text("Поиск или адрес", "Search or address")) },
            singleLine = true,
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { controller.submitAddress() }),
            shape = RoundedCornerShape(14.dp),
        )
        // The assistant's state is looked up under the profile's ":home" key, so profile "guest"
        // uses "guest:home"; only true shows the open row, while false or a missing key shows the
        // button that opens that same key.
        if (states["$profileName:home"] == true) Row(verticalAlignment = Alignment.CenterVertically) {
            Text(home.text("Ассистент открыт", "The assistant is open"), Modifier.weight(1f))
            IconButton(requestDismiss) { Icon(Icons.Outlined.Close, home.strings.cancel) }
        } else TextButton({ openAssistant("$profileName:home") }, Modifier.testTag("start_assistant")) { Text(home.text("Ассистент", "Assistant")) }
        // Private mode replaces the whole rooms pager with artwork, so no room windows show there.
        if (home.privateMode) Box(Modifier.weight(1f)) { PrivateStartArtwork() }
        else {
            // indexOfFirst gives -1 when the active room id matches no room, and coercing it to 0
            // starts on the first room.
            val active = home.rooms.indexOfFirst { it.id == home.activeRoomId }.coerceAtLeast(0)
            // The page count is read from the rooms list on demand, so adding a room lets the
            // pager grow.
            val pager = rememberPagerState(active) { home.rooms.size }
            // Keyed only on the pager, so the settled-page watcher runs for as long as this pager
            // state lives.
            LaunchedEffect(pager) { HomeSettledPageWatcher(pager, home, focus, activity)() }
            // Keyed on the active index as well, so selecting a room elsewhere scrolls the pager
            // to it.
            LaunchedEffect(pager, active) { HomePagerScrollToActive(pager, active)() }
            // null hides the name editor; holding a room already in the list renames it, while a
            // fresh HomeRoom adds a new one.
            var naming by remember { mutableStateOf<HomeRoom?>(null) }
            // A new room's name, or the shown room's new name.
            naming?.let { room ->
                var name by remember(room.id) { mutableStateOf(room.name) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Input is cut to 60 characters as it is typed.
                    OutlinedTextField(name, { name = it.take(60) }, Modifier.weight(1f).testTag("room_name"), singleLine = true,
                        label = { Text(home.text("Название комнаты", "Room name")) })
                    TextButton({
                        // Whether the id is found in the list decides between renaming and adding;
                        // a room whose id is not in the list is added under the typed name.
                        if (home.rooms.any { it.id == room.id }) home.renameRoom(room.id, name) else home.addRoom(name)
                        naming = null
                    }, Modifier.testTag("room_name_save")) { Text("OK") }
                    IconButton({ naming = null }) { Icon(Icons.Outlined.Close, home.strings.cancel) }
                }
            }
            HorizontalPager(pager, Modifier.weight(1f).testTag("home_rooms")) { page ->
                val room = home.rooms[page]
                // Each page shows only this room's windows that are not private.
                val windows = home.windows.filter { !it.privateMode && it.roomId == room.id }
                val layout = RoomWindowLayout.from(windows)
                val currentPage = page == pager.currentPage
                // A per-room identity object that survives recomposition, so the preview cards are
                // refreshed and released under the same owner.
                val owner = remember(room.id) { Any() }
                // Runs again when the windows' URLs, or the profile, change; the disposable from
                // the previous run is disposed first, and windows without a preview key are
                // dropped.
                DisposableEffect(owner, windows.map { it.url }, home.profileKey) {
                    controller.refreshPreviewCards(owner, windows.mapNotNull { HomePreviewKey.of(home.profileKey, it) }, controller.overviewVisible)
                    HomePreviewDisposable(activity, owner)
                }
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(room.name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                        IconButton({ naming = room }, Modifier.currentPageTag(currentPage, "room_rename")) { Icon(Icons.Outlined.Edit, home.text("Переименовать", "Rename")) }
                        // The add-room button shows only while there are fewer than five rooms.
                        if (home.rooms.size < 5) IconButton({ naming = HomeRoom(name = "") }, Modifier.currentPageTag(currentPage, "room_add")) {
                            Icon(Icons.Outlined.Add, home.text("Новая комната", "New room"))
                        }
                    }
                    // The grid's resting position is announced to accessibility on the current page.
                    val grid = rememberLazyGridState()
                    val view = LocalView.current
                    // Holds the last announced position without causing recomposition, and
                    // persists across collector restarts.
                    val announced = remember { Ref.ObjectRef<Pair<Int, Int>?>() }
                    // Restarts when this page becomes current or stops being current, so the
                    // announcer always knows which state it is in.
                    LaunchedEffect(grid, currentPage) {
                        // Emits the first visible index, its scroll offset and whether a scroll is
                        // running, each time any of them changes.
                        HomeRoomFilterFlow(snapshotFlow { Triple(grid.firstVisibleItemIndex, grid.firstVisibleItemScrollOffset, grid.isScrollInProgress) })
                            .collect(HomeRoomAnnouncer(currentPage, announced, view, this, grid))
                    }
                    // A new content object is built only when the overflow list, activity, focus
                    // manager or current-page flag changes.
                    val overflow = remember(layout.overflow, activity, focus, currentPage) { HomeRoomGridItemContent(layout.overflow, 140.dp, currentPage, activity, 14.dp, focus) }
                    // Two fixed columns, sharing the grid state that the announcer above watches.
                    LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize().testTag("room_grid_${room.id}"), grid) {
                        // Keyed by window id, so a tile keeps its state, such as an open move
                        // menu, when the order changes.
                        items(layout.tiles.size, { layout.tiles[it].id }) { index ->
                            val window = layout.tiles[index]
                            // Each tile is 140dp high with 14dp corners; a tap runs the
                            // window-select action, and the empty trailing lambda makes a long
                            // press do nothing.
                            Box(Modifier.fillMaxWidth().height(140.dp)) { HomeWindowTile(activity, window, 14.dp, currentPage, HomeWindowSelectAction(focus, activity, window)) {} }
                        }
                        // The add tile follows the regular tiles whenever the layout asks for it,
                        // and opens the start URL with the last argument false.
                        if (layout.showAddTile) item {
                            Box(Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable { controller.open(HomeUrls.START, true, false) }.testTag("room_add_window_${room.id}"), contentAlignment = Alignment.Center) {
                                Icon(Icons.Outlined.Add, home.text("Новое окно", "New window"))
                            }
                        }
                        // Overflow windows come after the add tile, keyed by id and drawn by the
                        // remembered overflow content.
                        items(layout.overflow.size, { layout.overflow[it].id }) { index -> overflow(this, index) }
                    }
                }
            }
        }
    }
}

