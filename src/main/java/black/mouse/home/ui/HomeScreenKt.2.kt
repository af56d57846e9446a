/*
 * Chooses one of four home screen states in priority order: first-run welcome, a loading spinner,
 * locked restoration or the browser chrome. It then decides on its own whether to lay a modal
 * bottom sheet for the current panel over that state. The chrome, the sheet and the panel helpers
 * all read and write the same holders (panelState, sheetVisible, avatarId, pendingFlag) and the
 * panels list, so opening, showing and closing a panel stay in step. Restore actions run as
 * coroutines on the caller's scope.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.SecureFlagPolicy
import black.mouse.home.MainActivity
import black.mouse.home.engine.HomeController
import black.mouse.home.model.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Part of the home screen's composition: the welcome, locked, browser and
// bottom-sheet branches. It uses the members below, declared elsewhere:
// private fun currentPanel(state: MutableState<HomePanel>): HomePanel
// private fun currentAvatar(state: MutableState<String?>): String?
// private fun isSheetOpen(state: MutableState<Boolean>): Boolean
// private fun setPanel(state: MutableState<HomePanel>, panel: HomePanel)
// private fun closePanel(activity: MainActivity, panels: SnapshotStateList<HomePanel>, panelState: MutableState<HomePanel>, sheetVisible: MutableState<Boolean>, avatarId: MutableState<String?>, pendingFlag: MutableState<Boolean>)
// fun openPanel(controller: HomeController, panels: SnapshotStateList<HomePanel>, activity: MainActivity, panelState: MutableState<HomePanel>, sheetVisible: MutableState<Boolean>, avatarId: MutableState<String?>, pendingFlag: MutableState<Boolean>, panel: HomePanel, reopen: Boolean = false)
// private fun LockedRestoration(activity: MainActivity, onUnlockStartup: () -> Unit, onOpenAccount: () -> Unit, onUnlockAlternate: () -> Unit)
// private fun BrowserChrome(activity: MainActivity, noPanelOpen: Boolean, onPanelSelected: (HomePanel) -> Unit)
// private fun homeSheetContent(panel: HomePanel, activity: MainActivity, sheetVisible: MutableState<Boolean>, pendingFlag: MutableState<Boolean>, controller: HomeController, homeState: HomeState, panels: SnapshotStateList<HomePanel>, panelState: MutableState<HomePanel>, avatarId: MutableState<String?>, scope: ColumnScope)
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
private fun HomeScreenContent(
    homeState: HomeState,
    activity: MainActivity,
    scope: CoroutineScope,
    focusManager: FocusManager,
    sheetVisible: MutableState<Boolean>,
    pendingFlag: MutableState<Boolean>,
    controller: HomeController,
    panelState: MutableState<HomePanel>,
    panels: SnapshotStateList<HomePanel>,
    avatarId: MutableState<String?>,
) {
    // The order of the checks sets precedence: an unfinished welcome hides everything, then a
    // not-ready account, then the startup lock.
    if (!homeState.welcomeComplete) {
        // First-run welcome screen.
        val completeWelcome = remember(activity) {
            {
                // The trailing Unit makes the lambda a () -> Unit whatever completeWelcome
                // returns, and remember(activity) keeps one instance across recompositions.
                activity.completeWelcome()
                Unit
            }
        }
        val completeWelcomeAndAccount = remember(activity) {
            {
                activity.completeWelcome()
                // Setting the panel here means the sheet block below can show the account sheet
                // once the welcome is done and the account is ready.
                setPanel(panelState, HomePanel.ACCOUNT)
                Unit
            }
        }
        WelcomeScreen(
            activity = activity,
            onDone = completeWelcome,
            onAccount = completeWelcomeAndAccount,
        )
    } else if (!activity.accountReady) {
        // The sheet block also requires accountReady, so nothing but this spinner is drawn until
        // then.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .displayCutoutPadding(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else if (activity.startupLocked) {
        // Keyed on scope and activity, so a new lambda is built only when either changes.
        val restoreStartup = remember(scope, activity) {
            { launchRestoreStartup(scope, activity) }
        }
        // While startupLocked is true, ACCOUNT is the only panel that passes the sheet condition
        // below, so this is the only sheet the locked screen can reach.
        val openAccountPanel = remember {
            { setPanel(panelState, HomePanel.ACCOUNT); Unit }
        }
        val restoreAlternate = remember(scope, activity) {
            { launchRestoreAlternate(scope, activity) }
        }
        LockedRestoration(activity, restoreStartup, openAccountPanel, restoreAlternate)
    } else {
        // Read on every composition, so the chrome updates as soon as panelState changes.
        val noPanelOpen = currentPanel(panelState) == HomePanel.NONE
        // Focus is cleared before the panel opens, so no element keeps focus under the sheet.
        // openPanel runs with reopen left at its default of false.
        val openSelectedPanel = remember(focusManager, sheetVisible, pendingFlag, activity, controller) {
            { panel: HomePanel ->
                focusManager.clearFocus()
                openPanel(
                    controller = controller,
                    panels = panels,
                    activity = activity,
                    panelState = panelState,
                    sheetVisible = sheetVisible,
                    avatarId = avatarId,
                    pendingFlag = pendingFlag,
                    panel = panel,
                )
            }
        }
        BrowserChrome(activity, noPanelOpen, openSelectedPanel)
    }

    // The sheet needs a finished welcome, a ready account and an open panel. If startup is locked,
    // that panel must be ACCOUNT. For example, locked with PASSWORDS gives no sheet, while locked
    // with ACCOUNT gives one.
    if (homeState.welcomeComplete && activity.accountReady &&
        currentPanel(panelState) != HomePanel.NONE &&
        (!activity.startupLocked || currentPanel(panelState) == HomePanel.ACCOUNT)
    ) {
        // The avatar sheet is only shown for an avatar that can be edited.
        val avatarEditable = currentPanel(panelState) != HomePanel.AVATARS ||
            currentAvatar(avatarId)?.let { canEditAvatar(activity, it) } == true
        if (avatarEditable) {
            val sheetPanel = currentPanel(panelState)
            // Keying on whether this is the avatar sheet rebuilds the sheet and its remembered
            // state when moving between the avatar sheet and any other panel. Switching among
            // non-avatar panels reuses the same instance.
            key(sheetPanel == HomePanel.AVATARS) {
                val sheetSurface = Modifier
                    .semantics {
                        // Exposes the test tag as a resource id so UI Automator style tests can
                        // find the sheet.
                        testTagsAsResourceId = true
                    }
                    .testTag("home_sheet_surface")
                // skipPartiallyExpanded leaves only the expanded and hidden states.
                // confirmValueChange refuses only a move to Hidden while the panel is AVATARS and
                // sheetVisible is true, so swiping that sheet away is rejected; every other change
                // is accepted.
                ModalBottomSheet(
                    modifier = sheetSurface,
                    // Private mode and the account and password sheets block screenshots.
                    properties = ModalBottomSheetProperties(
                        securePolicy = if (
                            homeState.privateMode ||
                            sheetPanel == HomePanel.ACCOUNT ||
                            sheetPanel == HomePanel.PASSWORDS
                        ) {
                            // SecureOn marks the sheet window secure, so its content is kept out
                            // of screenshots and recordings.
                            SecureFlagPolicy.SecureOn
                        } else {
                            // Inherit takes the secure setting from the parent window.
                            SecureFlagPolicy.Inherit
                        },
                    ),
                    sheetState = rememberModalBottomSheetState(
                        skipPartiallyExpanded = true,
                        // The avatar sheet cannot be hidden while the flag is set.
                        confirmValueChange = remember(sheetVisible) {
                            { value: SheetValue ->
                                value != SheetValue.Hidden ||
                                    currentPanel(panelState) != HomePanel.AVATARS ||
                                    !isSheetOpen(sheetVisible)
                            }
                        },
                    ),
                    sheetMaxWidth = Dp.Unspecified,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    scrimColor = Color.Black.copy(alpha = 0.28f),
                    onDismissRequest = remember(sheetVisible, pendingFlag, activity) {
                        {
                            // Runs for any dismissal the sheet accepts, such as a scrim tap, back
                            // or an allowed swipe, and resets the shared panel state through
                            // closePanel.
                            closePanel(activity, panels, panelState, sheetVisible, avatarId, pendingFlag)
                        }
                    },
                    dragHandle = { BottomSheetDefaults.DragHandle() },
                ) {
                    // sheetPanel is captured for this composition. Passing this hands over the
                    // sheet's ColumnScope, so the content can use column modifiers.
                    homeSheetContent(
                        sheetPanel,
                        activity,
                        sheetVisible,
                        pendingFlag,
                        controller,
                        homeState,
                        panels,
                        panelState,
                        avatarId,
                        this,
                    )
                }
            }
        }
    }
}

/**
 * The returned Job is not kept, so the restore runs until it finishes or the scope is cancelled.
 */
private fun launchRestoreStartup(scope: CoroutineScope, activity: MainActivity) {
    scope.launch { restoreStartupUnlock(activity) }
}

/**
 * Launched the same way as the startup restore: not awaited, and bound to the caller's scope.
 */
private fun launchRestoreAlternate(scope: CoroutineScope, activity: MainActivity) {
    scope.launch { restoreAlternateUnlock(activity) }
}
