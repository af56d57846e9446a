/*
 * Builds the browser's main screen in Compose: a top bar with tabs, address bar, progress edge and
 * history strip, then a content area showing either the start screen or the page surface host, a
 * playback bar and a bottom inset spacer. BrowserChrome reads HomeState and the controller from
 * MainActivity on every recomposition. From them it derives flags such as start, page,
 * timelineVisible and currentChrome, which pick colours, insets and which children appear. A
 * SideEffect pushes the chosen colours back to the activity after each composition. Two small
 * buttons close a pending restore prompt by clearing a shared MutableState flag.
 */
package black.mouse.home.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState

/**
 * Confirm button for a pending restore prompt. A click clears pending before calling resume, so
 * the prompt is already closed when resume runs.
 */
@Composable
private fun lockedRestorationConfirm(
    resume: () -> Unit,
    pending: MutableState<Boolean>,
    state: HomeState
) {
    // Keyed on resume, so the click handler is rebuilt only when a different callback is passed.
    val dismiss = remember(resume) {
        {
            pending.value = false
            resume()
        }
    }
    // The test tag lets UI tests find this button.
    TextButton(onClick = dismiss, modifier = Modifier.testTag("restore_guest_confirm")) {
        Text(state.text("Открыть", "Open"))
    }
}

/**
 * Cancel button for the same prompt. It only clears pending and never calls resume.
 */
@Composable
private fun lockedRestorationCancel(
    pending: MutableState<Boolean>,
    state: HomeState
) {
    val dismiss = remember {
        { pending.value = false }
    }
    TextButton(onClick = dismiss) {
        Text(state.text("Отмена", "Cancel"))
    }
}

/**
 * The opt-in is needed for WindowInsets.isImeVisible, which is read below.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BrowserChrome(
    activity: MainActivity,
    suggestionsEnabled: Boolean,
    open: (HomePanel) -> Unit
) {
    val state = activity.home
    val controller = activity.controller
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val active = state.current
    // The start surface is shown for the overview, for no window and for the start page.
    val start = controller.overviewVisible ||
        active == null ||
        active.url == "mouse://start"
    // Resets whenever the profile or private mode changes. It records the last focus state
    // reported by the address bar.
    val currentDraft = remember(state.profileKey, state.privateMode) {
        mutableStateOf(false)
    }
    // Resets to false when the active window, the profile or the start flag changes, so focus from
    // an earlier window does not keep the chrome forced visible.
    val focused = remember(state.activeWindowId, state.profileKey, start) {
        mutableStateOf(false)
    }
    // While the keyboard is up, several flags below hide the history strip, playback and
    // suggestions, and the bottom inset drops to zero.
    val keyboard = WindowInsets.isImeVisible
    val density = LocalDensity.current
    val session = controller.activeSession
    val surfaceError = controller.currentStatus.error
    // A live page needs every condition to hold. For example, any non-null surfaceError, including
    // the reader-mode marker, makes page false.
    val page = !start &&
        controller.ready &&
        controller.startupError == null &&
        surfaceError == null &&
        session != null
    // This progress value is shared between HomeEdgeStrip and HomeSurfaceHost. It restarts at 0
    // whenever the profile, private mode or session changes.
    val surfaceProgress = remember(state.profileKey, state.privateMode, session) {
        mutableFloatStateOf(0f)
    }
    // The history strip appears only for a live page, outside full screen, with no keyboard, with
    // suggestions enabled and while nothing is loading.
    val timelineVisible = page &&
        !controller.fullScreen &&
        !keyboard &&
        suggestionsEnabled &&
        !controller.currentStatus.loading
    // Top falls back to the theme background, and bottom falls back to top. A site that supplies
    // only a top colour is therefore painted with it at both edges.
    val top = controller.siteTopColor?.let(::Color) ?: MaterialTheme.colorScheme.background
    val bottom = controller.siteBottomColor?.let(::Color) ?: top
    // With suggestions enabled, an open keyboard and an unfocused field, this is false. With
    // suggestions disabled, it is true whenever the screen is not in full screen.
    val currentChrome = !controller.fullScreen &&
        (!keyboard || focused.value || !suggestionsEnabled) &&
        (controller.browserControlsVisible || focused.value || !suggestionsEnabled)
    val surfaceBackground = MaterialTheme.colorScheme.background
    // When the chrome or the keyboard is shown, the bars use the theme background. Otherwise they
    // take the site's bottom colour so they blend with the page.
    val surface = if (currentChrome || keyboard) {
        surfaceBackground
    } else {
        bottom
    }
    // Uses the larger of the status bar and display cutout top insets, converted from pixels to
    // dp. In full screen it is zero, so content reaches the top edge.
    val statusInset = if (controller.fullScreen) {
        0.dp
    } else {
        with(density) {
            maxOf(
                WindowInsets.statusBars.getTop(this),
                WindowInsets.displayCutout.getTop(this)
            ).toDp()
        }
    }
    // Zero while the keyboard is up or in full screen. Otherwise it is the navigation bar height.
    val bottomInset = if (keyboard || controller.fullScreen) {
        0.dp
    } else {
        with(density) { WindowInsets.navigationBars.getBottom(this).toDp() }
    }
    // Playback is shown only for a window that still exists with the same private mode as the
    // current state. It is hidden while that playing window is itself the active page, and shown
    // on the start surface or when another window is active.
    val playback = controller.media.nowPlaying?.takeIf { playback ->
        !controller.fullScreen &&
            !keyboard &&
            suggestionsEnabled &&
            playback.privateMode == state.privateMode &&
            state.windows.any { window ->
                window.id == playback.windowId &&
                    window.privateMode == playback.privateMode
            } &&
            (start || playback.windowId != state.activeWindowId)
    }
    // Runs after every successful composition. The start surface restores the default appearance,
    // while a page passes top and surface as ARGB ints.
    SideEffect {
        if (start) {
            activity.applyAppearance()
        } else {
            activity.applySiteAppearance(top.toArgb(), surface.toArgb())
        }
    }
    // Swallows pointer input and hides the area from accessibility.
    val blockPageTouches = Modifier
        .pointerInput(Unit) {
            // Consumes every pointer change that reaches this handler, looping until the
            // pointerInput coroutine is cancelled when the modifier leaves composition.
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        }
        .clearAndSetSemantics {}
    // The backdrop comes from the current state. All chrome is drawn inside it.
    HomeGlassBackground(
        backdrop = homeBackdrop(state),
        modifier = Modifier.fillMaxSize()
    ) {
        // The outer column paints the theme background behind every section.
        Column(Modifier.fillMaxSize().background(surfaceBackground)) {
            // The top bar uses the surface colour and sits below the status bar or cutout inset.
            Column(
                Modifier.fillMaxWidth()
                    .background(surface)
                    .padding(top = statusInset)
            ) {
                // readerActive is true only when the surface error is "READER-MODE" and a session
                // exists.
                HomeTabStrip(
                    controller = controller,
                    readerActive = surfaceError == "READER-MODE" && session != null,
                    container = true,
                    onOpenMenu = open
                )
                // The address bar is omitted on the start surface.
                if (!start) {
                    HomeAddressBar(
                        draft = controller.addressDraft,
                        onDraftChange = controller::setAddressDraft,
                        onSubmit = controller::submitAddress,
                        security = controller.security,
                        status = controller.currentStatus,
                        internal = surfaceError == "READER-MODE" && session != null,
                        expand = {
                            if (controller.browserControlsPinned) {
                                // A pinned bar is unpinned rather than shown again, so a repeated
                                // expand moves from pinned back to normal behaviour.
                                controller.setBrowserControlsPinned(false)
                            } else {
                                controller.showBrowserControls()
                            }
                        },
                        menu = true,
                        paintedSuggestions = !controller.fullScreen &&
                            !keyboard &&
                            suggestionsEnabled &&
                            !controller.currentStatus.loading &&
                            !controller.pageRefreshing,
                        onFocusChanged = { visible ->
                            currentDraft.value = visible
                            if (visible) {
                                // Gaining focus always sets focused. Losing focus clears it only
                                // when there is no active session id, so with a session the chrome
                                // stays in its focused layout.
                                focused.value = true
                            } else if (controller.activeSessionId == null) {
                                focused.value = false
                            }
                        },
                        clearAddress = controller::clearAddressDraft,
                        openFind = controller::openFind,
                        startNavigation = controller::beginLoading,
                        reload = controller::reload,
                        stop = controller::stopLoading,
                        reloadFromOrigin = controller::reloadFromOrigin,
                        openSummary = controller::openReaderWithAi,
                        reopenOriginal = controller::reopenOriginalFromReader,
                        tooltipHost = activity.controller
                    )
                }
                // The edge strip reads the same progress state that HomeSurfaceHost receives.
                if (page) HomeEdgeStrip(progress = surfaceProgress)
                // The strip slides down from one full height above its slot while fading in, and
                // exits the same way.
                AnimatedVisibility(
                    visible = timelineVisible,
                    enter = slideInVertically { -it } + fadeIn(),
                    exit = slideOutVertically { -it } + fadeOut()
                ) {
                // Shows up to 64 history URLs for the current private mode. Activating one first
                // clears focus and hides the keyboard, then opens the URL.
                SurfaceHistoryStrip(
                    background = top,
                    urls = activity.suggestions.navigationHistory(
                        state.privateMode,
                        64
                    ),
                    openOverview = controller::toggleOverview,
                    activate = { url ->
                        focusManager.clearFocus()
                        keyboardController?.hide()
                        controller.openPageHistoryUrl(url)
                    }
                )
            }
            }
            // weight(1f) gives this box all the height left between the bars. Clipping keeps its
            // content from drawing over them.
            Box(
                Modifier.fillMaxWidth().weight(1f)
                    .clipToBounds()
                    .then(blockPageTouches)
            ) {
                if (start) {
                    // The AI result is cleared under the key "<profile>:home" for the active
                    // profile.
                    HomeScreen(
                        requestDismiss = { controller.ai.clearResult("${activity.activeProfile()}:home") },
                        states = controller.ai.states,
                        profileName = activity.activeProfile(),
                        networkLearning = activity.networkLearningEnabled,
                        openAssistant = controller.ai::openAssistant
                    )
                } else {
                    // Both insets are zero because the top bar and the bottom spacer already take
                    // up the system insets.
                    HomeSurfaceHost(
                        activeSession = session,
                        visible = page,
                        showGlass = !controller.fullScreen,
                        onDraftChange = controller::setAddressDraft,
                        onSubmit = controller::submitAddress,
                        ready = controller.ready,
                        message = controller.startupError,
                        profileKey = state.profileKey,
                        privateMode = state.privateMode,
                        topInset = 0.dp,
                        bottomInset = 0.dp,
                        edgeColor = top,
                        surfaceError = surfaceError,
                        refresh = controller::reloadHomeSurface,
                        retryStartup = activity::restartBrowserService,
                        progress = surfaceProgress,
                        loading = controller.pageRefreshing,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            // playback may be null, so the host receives whatever the filter above let through.
            HomePlaybackHost(
                nowPlaying = playback,
                controller = controller.media,
                modifier = Modifier.fillMaxWidth()
            )
            // The bottom spacer paints the surface colour over the navigation inset. Because
            // animateContentSize comes before the padding, changes to the inset, such as the
            // keyboard opening, are animated.
            Box(
                Modifier.fillMaxWidth()
                    .background(surface)
                    .animateContentSize()
                    .padding(bottom = bottomInset),
                contentAlignment = Alignment.TopCenter
            ) { }
        }
    }
}
