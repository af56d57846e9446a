/*
 * Composes the home screen from the activity's home, controller and account objects plus panel
 * state remembered here: the selected panel, a history of earlier panels, the avatar picker's
 * owner and two per-profile flags. The state holders themselves are handed to openAvatarPicker,
 * onBackPressed and HomeScreenRoot, so those helpers read and write the same state that the effects
 * below inspect. Keyed effects re-run when settings, account phase or startup flags change. Back
 * presses are intercepted only while the chrome is revealed.
 */
package black.mouse.home.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.view.WindowCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import black.mouse.home.MainActivity
import black.mouse.home.engine.HomeController
import black.mouse.home.engine.HomeGeckoView
import black.mouse.home.identity.AccountState
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.model.HomeState
import black.mouse.home.model.SavedSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.mozilla.geckoview.GeckoSession

// Builds the home screen: its remembered state, the launched effects that
// keep it in step with the account and settings, the back handling and the
// themed content.
@Composable
fun HomeScreen(activity: MainActivity) {
    val home = activity.home
    val controller = activity.controller
    val account = activity.account
    val accountState by account.state.collectAsStateWithLifecycle()
    // The holder is kept alongside the delegated var so helpers can be given the holder; a write
    // through either one updates the same state.
    val selectedPanelState = remember { mutableStateOf(HomePanel.NONE) }
    var selectedPanel by selectedPanelState
    val history = remember { mutableStateListOf<HomePanel>() }
    val avatarOwnerState = remember { mutableStateOf<String?>(null) }
    var avatarOwner by avatarOwnerState
    // Keyed on home.profileKey, so switching profile discards this flag and starts again from
    // false; the publishing flag below behaves the same way.
    val firstAvatarChoiceState = remember(home.profileKey) { mutableStateOf(false) }
    var firstAvatarChoice by firstAvatarChoiceState
    val publishingProfileState = remember(home.profileKey) { mutableStateOf(false) }
    // Close the avatar picker once its owner is gone or may no longer edit the avatar.
    LaunchedEffect(
        home.profileKey,
        home.privateMode,
        activity.startupLocked,
        activity.accountReady,
        accountState.phase,
        accountState.accountId,
        avatarOwner,
    ) {
        // Copying the owner into a local lets the null check smart-cast it before it is passed to
        // canEditAvatar.
        val owner = avatarOwner
        if (selectedPanel == HomePanel.AVATARS && (owner == null || !canEditAvatar(activity, owner))) {
            firstAvatarChoice = false
            avatarOwner = null
            selectedPanel = HomePanel.NONE
        }
    }
    // Each call passes the shared holders, so the picker opens inside the same selection and
    // history that back handling uses.
    val openAvatars = { target: String -> openAvatarPicker(activity, home, history, selectedPanelState, avatarOwnerState, firstAvatarChoiceState, target, true) }
    AvatarOnboardingOffer(activity, selectedPanel, openAvatars)
    // Open the updates panel, with settings underneath it, when the activity asked for it.
    LaunchedEffect(
        activity.openUpdatesRequested,
        activity.accountReady,
        activity.startupLocked,
        home.welcomeComplete,
    ) {
        if (activity.openUpdatesRequested && activity.accountReady && !activity.startupLocked && home.welcomeComplete) {
            // After clearing, the history holds only SETTINGS, whatever was open before.
            history.clear()
            history.add(HomePanel.SETTINGS)
            selectedPanel = HomePanel.UPDATES
        }
    }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Drop focus and hide the keyboard while the avatar picker is shown.
    LaunchedEffect(selectedPanel) {
        if (selectedPanel == HomePanel.AVATARS) {
            focusManager.clearFocus(force = true)
            keyboard?.hide()
        }
    }
    // Runs on first composition as well as on every change of privateMode.
    LaunchedEffect(home.privateMode) { activity.privacyChanged() }
    val configuration = LocalConfiguration.current
    // Keying on uiMode re-applies the theme when the system night mode changes, even if home.theme
    // is unchanged.
    LaunchedEffect(home.theme, configuration.uiMode) {
        controller.applyTheme()
        activity.applyAppearance()
    }
    // Including profileKey re-applies the setting after a profile switch, even when blockAds has
    // the same value.
    LaunchedEffect(home.blockAds, home.profileKey) {
        controller.filter.isEnabled = home.blockAds
    }
    // Synchronize shortly after a change while signed in outside private mode.
    LaunchedEffect(
        home.revision,
        accountState.phase,
        home.privateMode,
        activity.accountReady,
        activity.startupLocked,
    ) {
        if (!activity.accountReady || activity.startupLocked || accountState.phase != "authenticated" || home.privateMode) return@LaunchedEffect
        // A change to any key cancels this pending delay and restarts it, so a burst of edits
        // leads to one synchronize: revisions at 0 s and 1.5 s sync once, at 3.5 s.
        delay(2_000)
        activity.synchronize()
    }
    val chromeRevealed = selectedPanel != HomePanel.NONE ||
        (activity.accountReady &&
            !activity.startupLocked &&
            (controller.fullScreen ||
                controller.currentStatus.back ||
                home.privateMode ||
                (controller.overviewVisible && home.current?.url != "mouse://start")))
    val navigateBack = {
        onBackPressed(
            controller,
            home,
            selectedPanelState,
            history,
            publishingProfileState,
            firstAvatarChoiceState,
            avatarOwnerState,
            activity,
        )
    }
    // When disabled, the back press is not consumed here and falls through to the default
    // handling.
    BackHandler(enabled = chromeRevealed, onBack = navigateBack)
    MouseHomeTheme(home.theme) {
        HomeScreenRoot(home, activity, scope, focusManager, selectedPanelState, publishingProfileState, controller, firstAvatarChoiceState, history, avatarOwnerState)
    }
}

/*
 * Decides which overlay panel the home screen shows and keeps a back stack of earlier panels, with
 * the avatar-picker state held in Compose state objects passed in by the caller. openPanel does
 * one of three things: it closes the panel, hands off to the controller's overview, or shows the
 * panel. When showing it, it pushes the current panel if push is set and clears the stack
 * otherwise. backPanel restores the last stacked panel, or calls closePanel when the stack is
 * empty. closePanel resets all avatar state and empties the stack. While the avatar panel is
 * saving, back and close do nothing. onBackPressed picks the first matching action in priority
 * order.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun HomeScreenRoot(
    state: HomeState,
    activity: MainActivity,
    scope: CoroutineScope,
    focusManager: FocusManager,
    activePanel: MutableState<HomePanel>,
    downloadMembersOpen: MutableState<Boolean>,
    controller: HomeController,
    avatarIntroApplied: MutableState<Boolean>,
    panelBackStack: SnapshotStateList<HomePanel>,
    pendingAvatarUser: MutableState<String?>
) {
    // Test tags are exposed as resource ids for UI automation.
    Surface(
        modifier = Modifier.fillMaxSize().semantics { testTagsAsResourceId = true },
        color = MaterialTheme.colorScheme.background
    ) {
        HomeScreenContent(state, activity, scope, focusManager, downloadMembersOpen, avatarIntroApplied, controller, activePanel, panelBackStack, pendingAvatarUser)
    }
}

/**
 * These accessors read and write the shared MutableState holders; a write makes Compose recompose
 * whatever reads that state.
 */
private fun readPanel(state: MutableState<HomePanel>): HomePanel = state.value

private fun readPendingUser(state: MutableState<String?>): String? = state.value

private fun isIntroducingAvatar(state: MutableState<Boolean>): Boolean = state.value

private fun setIntroducingAvatar(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isAvatarSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setPanel(state: MutableState<HomePanel>, value: HomePanel) {
    state.value = value
}

private fun setPendingUser(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setAvatarSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun openAvatarPicker(
    activity: MainActivity,
    state: HomeState,
    panelBackStack: SnapshotStateList<HomePanel>,
    activePanel: MutableState<HomePanel>,
    pendingAvatarUser: MutableState<String?>,
    avatarIntroApplied: MutableState<Boolean>,
    username: String,
    introduction: Boolean
) {
    // An introduction opens the picker only when no panel is open, welcome is complete and the
    // account has no avatar yet, so it cannot cover another panel or replace an avatar that is
    // already set.
    if (!canEditAvatar(activity, username)) return
    if (introduction && (readPanel(activePanel) != HomePanel.NONE || !state.welcomeComplete || (activity.account.state.value as AccountState).avatar != null)) return
    // An explicit open pushes ACCOUNT, so back returns to the account panel. An introduction
    // pushes nothing, so back finds an empty stack and goes through closePanel, which finishes the
    // introduction.
    if (!introduction) panelBackStack.add(HomePanel.ACCOUNT)
    setPendingUser(pendingAvatarUser, username)
    setIntroducingAvatar(avatarIntroApplied, introduction)
    setPanel(activePanel, HomePanel.AVATARS)
}

private fun closePanel(
    activity: MainActivity,
    panelBackStack: SnapshotStateList<HomePanel>,
    activePanel: MutableState<HomePanel>,
    savingAvatar: MutableState<Boolean>,
    pendingAvatarUser: MutableState<String?>,
    avatarIntroApplied: MutableState<Boolean>
) {
    // Blocks closing while a save is running, so the pending user and panel stay in place until
    // the save ends.
    if (readPanel(activePanel) == HomePanel.AVATARS && isAvatarSaving(savingAvatar)) return
    val username = readPendingUser(pendingAvatarUser)
    // Finishes the introduction only if it is still underway and the pending user may still edit.
    // If that step throws, the user is notified and the method returns early, so the avatar panel
    // and its state stay open for another try.
    if (readPanel(activePanel) == HomePanel.AVATARS && isIntroducingAvatar(avatarIntroApplied) && username != null && canEditAvatar(activity, username)) {
        try {
            finishAvatarIntroduction(activity)
        } catch (error: Exception) {
            activity.notify(HomeAccountRepository.userMessage(error))
            return
        }
    }
    // Resets in this order, so nothing leftover from the picker survives once the panel becomes
    // NONE.
    setIntroducingAvatar(avatarIntroApplied, false)
    setPendingUser(pendingAvatarUser, null)
    panelBackStack.clear()
    setPanel(activePanel, HomePanel.NONE)
}

private fun backPanel(
    panelBackStack: SnapshotStateList<HomePanel>,
    activePanel: MutableState<HomePanel>,
    savingAvatar: MutableState<Boolean>,
    avatarIntroApplied: MutableState<Boolean>,
    pendingAvatarUser: MutableState<String?>,
    activity: MainActivity
) {
    if (readPanel(activePanel) == HomePanel.AVATARS && isAvatarSaving(savingAvatar)) return
    if (panelBackStack.isEmpty()) {
        closePanel(activity, panelBackStack, activePanel, savingAvatar, pendingAvatarUser, avatarIntroApplied)
        return
    }
    // Popping never finishes an introduction; the intro flag and pending user are simply dropped.
    // Example: stack [ACCOUNT] with AVATARS active gives ACCOUNT active and an empty stack.
    setIntroducingAvatar(avatarIntroApplied, false)
    setPendingUser(pendingAvatarUser, null)
    setPanel(activePanel, panelBackStack.removeAt(panelBackStack.lastIndex))
}

private fun openPanel(
    controller: HomeController,
    panelBackStack: SnapshotStateList<HomePanel>,
    activity: MainActivity,
    activePanel: MutableState<HomePanel>,
    savingAvatar: MutableState<Boolean>,
    pendingAvatarUser: MutableState<String?>,
    avatarIntroApplied: MutableState<Boolean>,
    panel: HomePanel,
    push: Boolean = false
) {
    if (panel == HomePanel.NONE) {
        closePanel(activity, panelBackStack, activePanel, savingAvatar, pendingAvatarUser, avatarIntroApplied)
        return
    }
    // These panels are never shown as panels. The preview is captured before the overview opens,
    // and any open panel is then closed.
    if (panel in setOf(HomePanel.WINDOWS, HomePanel.ROOMS, HomePanel.OVERFLOW)) {
        controller.captureCurrentPreview()
        controller.showOverview()
        closePanel(activity, panelBackStack, activePanel, savingAvatar, pendingAvatarUser, avatarIntroApplied)
        return
    }
    when {
        // Nothing is pushed when no panel is open or the same panel is reopened, which avoids
        // duplicate entries. Example: ACCOUNT active, then openPanel(AVATARS, push = true) gives a
        // stack of [ACCOUNT].
        push && readPanel(activePanel) != HomePanel.NONE && readPanel(activePanel) != panel -> panelBackStack.add(readPanel(activePanel))
        !push -> panelBackStack.clear()
    }
    setPanel(activePanel, panel)
}

private fun onBackPressed(
    controller: HomeController,
    state: HomeState,
    activePanel: MutableState<HomePanel>,
    panelBackStack: SnapshotStateList<HomePanel>,
    savingAvatar: MutableState<Boolean>,
    avatarIntroApplied: MutableState<Boolean>,
    pendingAvatarUser: MutableState<String?>,
    activity: MainActivity
) {
    // The first matching branch wins; if none match, the press does nothing here.
    when {
        readPanel(activePanel) != HomePanel.NONE -> backPanel(panelBackStack, activePanel, savingAvatar, avatarIntroApplied, pendingAvatarUser, activity)
        // The overview is left only when the current page is not the start page; with no current
        // page the comparison is non-null, so it is left.
        controller.overviewVisible && state.current?.url != "mouse://start" -> controller.showCurrentPage()
        controller.fullScreen || controller.currentStatus.back -> controller.back()
        state.privateMode -> controller.closePrivate()
    }
}

/*
 * Chooses one of four home screen states in priority order: first-run welcome, a loading spinner,
 * locked restoration or the browser chrome. It then decides on its own whether to lay a modal
 * bottom sheet for the current panel over that state. The chrome, the sheet and the panel helpers
 * all read and write the same holders (panelState, sheetVisible, avatarId, pendingFlag) and the
 * panels list, so opening, showing and closing a panel stay in step. Restore actions run as
 * coroutines on the caller's scope.
 */
// Part of the home screen's composition: the welcome, locked, browser and
// bottom-sheet branches.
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
            continueHome = completeWelcome,
            signIn = completeWelcomeAndAccount,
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
        val noPanelOpen = readPanel(panelState) == HomePanel.NONE
        // Focus is cleared before the panel opens, so no element keeps focus under the sheet.
        // openPanel runs with reopen left at its default of false.
        val openSelectedPanel = remember(focusManager, sheetVisible, pendingFlag, activity, controller) {
            { panel: HomePanel ->
                focusManager.clearFocus()
                openPanel(controller, panels, activity, panelState, sheetVisible, avatarId, pendingFlag, panel)
            }
        }
        BrowserChrome(activity, noPanelOpen, openSelectedPanel)
    }

    // The sheet needs a finished welcome, a ready account and an open panel. If startup is locked,
    // that panel must be ACCOUNT. For example, locked with PASSWORDS gives no sheet, while locked
    // with ACCOUNT gives one.
    if (homeState.welcomeComplete && activity.accountReady &&
        readPanel(panelState) != HomePanel.NONE &&
        (!activity.startupLocked || readPanel(panelState) == HomePanel.ACCOUNT)
    ) {
        // The avatar sheet is only shown for an avatar that can be edited.
        val avatarEditable = readPanel(panelState) != HomePanel.AVATARS ||
            readPendingUser(avatarId)?.let { canEditAvatar(activity, it) } == true
        if (avatarEditable) {
            val sheetPanel = readPanel(panelState)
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
                                    readPanel(panelState) != HomePanel.AVATARS ||
                                    !isAvatarSaving(sheetVisible)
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
                    HomeSheetContent(
                        sheetPanel,
                        activity,
                        sheetVisible,
                        pendingFlag,
                        controller,
                        homeState,
                        panels,
                        panelState,
                        avatarId,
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
    scope.launch(block = RestoreHomeAction(activity))
}

/**
 * Launched the same way as the startup restore: not awaited, and bound to the caller's scope.
 */
private fun launchRestoreAlternate(scope: CoroutineScope, activity: MainActivity) {
    scope.launch { restoreAlternateUnlock(activity) }
}

/*
 * Builds the body of the home bottom sheet: a header row with an optional back button, the panel
 * title and a close button, then the panel body chosen by the panel value. Navigation state lives
 * in state holders owned by the caller (panelStack, currentPanel, busy, sheetOpen, pendingKey).
 * This code changes them only through openPanel, backPanel, closePanel, openAvatarPicker and
 * setAvatarSaving, called from callbacks it builds here. Each callback is remembered on the holders it
 * captures, so child panels get the same lambda across recompositions. Sheet height depends on the
 * panel, and after each composition the dialog's system bar icons are matched to the surface
 * brightness.
 */
// Bottom sheet content for the home panels: the top bar with back and close buttons and the
// title, followed by the panel chosen by the current panel state.
@Composable
private fun ColumnScope.HomeSheetContent(
  panel: HomePanel,
  activity: MainActivity,
  busy: MutableState<Boolean>,
  sheetOpen: MutableState<Boolean>,
  controller: HomeController,
  homeState: HomeState,
  panelStack: SnapshotStateList<HomePanel>,
  currentPanel: MutableState<HomePanel>,
  pendingKey: MutableState<String?>,
) {
  val colors = MaterialTheme.colorScheme
  val view = LocalView.current
  // A luminance above 0.5 counts as a light surface. A white surface (luminance 1.0) therefore
  // gets dark bar icons, and a near-black surface gets light ones.
  val isLightSurface = colors.surface.luminance() > 0.5f
  // Match the dialog window's system bar icons to the sheet surface.
  val updateStatusBarAppearance =
    remember(view, isLightSurface) {
      {
        // Walks up the parent chain from the composed view to the first ancestor that implements
        // DialogWindowProvider and takes its window. When the sheet is not hosted in a dialog the
        // result is null and the bars are left untouched.
        val dialogWindow =
          generateSequence<android.view.View>(view) { it.parent as? android.view.View }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()
            ?.window
        if (dialogWindow != null) {
          // Inside this lambda, controller is the window insets controller and hides the
          // HomeController parameter of the same name.
          val controller = WindowCompat.getInsetsController(dialogWindow, dialogWindow.decorView)
          controller.isAppearanceLightStatusBars = isLightSurface
          controller.isAppearanceLightNavigationBars = isLightSurface
        }
      }
    }
  // SideEffect runs after every successful composition, so the bar appearance is applied again
  // whenever the surface brightness or the hosting view changes.
  SideEffect { updateStatusBarAppearance() }
  val screenHeight = LocalConfiguration.current.screenHeightDp
  // Remembered so the semantics modifier receives the same lambda on every recomposition.
  // testTagsAsResourceId exposes the test tags below as resource ids to UI automation.
  val dialogSemantics: SemanticsPropertyReceiver.() -> Unit = remember {
    { testTagsAsResourceId = true }
  }
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .semantics(properties = dialogSemantics)
        .then(
          when {
            // AVATARS takes 88% of the available height. WINDOWS and ROOMS fill the full height
            // below the status bar. Every other panel wraps its content up to 84% of the screen
            // height, so an 800dp screen caps it at 672dp.
            panel == HomePanel.AVATARS -> Modifier.fillMaxHeight(0.88f)
            panel == HomePanel.WINDOWS || panel == HomePanel.ROOMS ->
              Modifier.fillMaxHeight().statusBarsPadding()
            else -> Modifier.heightIn(max = (screenHeight * 0.84f).dp)
          }
        )
        .testTag("home_sheet")
        .padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The header row is at least 56dp tall, even when the back button is absent.
    Row(
      Modifier.fillMaxWidth().heightIn(min = 56.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The back button appears only when an earlier panel sits on panelStack. A panel opened as
      // the root shows just the title and close.
      if (panelStack.isNotEmpty()) {
        val navigateBack =
          remember(busy, sheetOpen, activity) {
            { backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity) }
          }
        // Back is disabled while busy is set, so navigation cannot start during a running
        // operation.
        IconButton(
          onClick = navigateBack,
          modifier = Modifier.testTag("panel_back"),
          enabled = !isAvatarSaving(busy),
        ) {
          Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = homeState.text("Назад", "Back"),
          )
        }
      }
      // weight(1f) lets the title take the free width and pushes the close button to the end of
      // the row.
      Text(
        panelTitle(panel, homeState),
        Modifier.weight(1f).testTag("panel_title"),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
      )
      val closeCurrentPanel =
        remember(busy, sheetOpen, activity) {
          { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) }
        }
      // This check reads currentPanel rather than the panel parameter. Close is blocked only when
      // that panel is AVATARS and busy is set; every other panel can be closed while busy.
      IconButton(
        onClick = closeCurrentPanel,
        modifier = Modifier.testTag("panel_close"),
        enabled = readPanel(currentPanel) != HomePanel.AVATARS || !isAvatarSaving(busy),
      ) {
        Icon(
          Icons.Outlined.Close,
          contentDescription = homeState.text("Закрыть", "Close"),
        )
      }
    }
    // Dispatches on the panel parameter. WINDOWS, ROOMS and OVERFLOW draw no body here but still
    // get the header and their sizing above.
    when (panel) {
      // Menu entries push their target with openPanel and the trailing flag true, the same call
      // used for SAVED and SETTINGS.
      HomePanel.MENU -> MenuPanel(
        activity,
        remember(busy, sheetOpen, activity, controller) {
          { target: HomePanel ->
            openPanel(
              controller,
              panelStack,
              activity,
              currentPanel,
              busy,
              pendingKey,
              sheetOpen,
              target,
              true,
            )
          }
        },
      )
      // The apps panel receives only a close callback, which ends the whole panel session rather
      // than stepping back.
      HomePanel.APPS -> AppsPanel(activity, remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      HomePanel.WINDOWS -> Unit
      HomePanel.ROOMS -> Unit
      HomePanel.OVERFLOW -> Unit
      HomePanel.SAVED -> SavedPanel(
        activity,
        remember(busy, sheetOpen, activity, controller) {
          { target: HomePanel ->
            openPanel(
              controller,
              panelStack,
              activity,
              currentPanel,
              busy,
              pendingKey,
              sheetOpen,
              target,
              true,
            )
          }
        },
      )
      HomePanel.UPDATES -> UpdatesPanel(activity)
      HomePanel.CUSTOMIZE -> CustomizePanel(activity)
      HomePanel.BOOKMARKS -> {
        // Copies the bookmarks into a plain list, so the panel gets the entries as they are at
        // this composition.
        val sites = homeState.bookmarks.toList()
        SitesPanel(activity, sites, bookmarks = true, done = remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      }
      HomePanel.HISTORY -> {
        // History is copied the same way and shown through the same SitesPanel, with bookmarks =
        // false.
        val sites = homeState.history.toList()
        SitesPanel(activity, sites, bookmarks = false, done = remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      }
      HomePanel.DOWNLOADS -> DownloadsPanel(activity)
      HomePanel.AVATARS ->
        key(homeState.profileKey) {
          // The current sheetOpen value is passed as modalVisible, so the picker knows whether it
          // is showing inside the sheet.
          val open = isIntroducingAvatar(sheetOpen)
          AvatarPickerPanel(
            activity = activity,
            firstChoice = open,
            done = remember(busy, sheetOpen, activity) {
              {
                // Clears busy before leaving. onDismiss below navigates the same way but leaves
                // busy as it is.
                setAvatarSaving(busy, false)
                if (isIntroducingAvatar(sheetOpen)) closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen)
                else backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity)
              }
            },
            dismiss = remember(sheetOpen, busy, activity) {
              {
                // With the sheet open, dismissing closes the panel session; otherwise it steps
                // back to the previous panel.
                if (isIntroducingAvatar(sheetOpen)) closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen)
                else backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity)
              }
            },
            saving = remember(busy) { { isBusy -> setAvatarSaving(busy, isBusy) } },
            modifier = Modifier.weight(1f),
          )
        }
      // The protection panel gets no navigation callbacks and relies on the header buttons.
      HomePanel.PROTECTION -> ProtectionPanel(activity)
      // The first callback opens PROTECTION on top of the site panel with flag true, and the
      // second closes the session.
      HomePanel.SITE -> SitePanel(activity, remember(busy, sheetOpen, activity, controller) { { openPanel(controller, panelStack, activity, currentPanel, busy, pendingKey, sheetOpen, HomePanel.PROTECTION, true) } }, remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      // Background audio, like updates, customize and downloads above, relies only on the header
      // buttons.
      HomePanel.BACKGROUND_AUDIO -> BackgroundAudioPanel(activity)
      HomePanel.SETTINGS -> SettingsPanel(
        activity,
        remember(busy, sheetOpen, activity, controller) {
          { target: HomePanel ->
            openPanel(
              controller,
              panelStack,
              activity,
              currentPanel,
              busy,
              pendingKey,
              sheetOpen,
              target,
              true,
            )
          }
        },
      )
      // The search engines panel's callback only steps back one panel, so choosing an engine
      // returns to the panel that opened it.
      HomePanel.SEARCH -> SearchEnginesPanel(
        activity,
        remember(busy, sheetOpen, activity) {
          { backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity) }
        },
      )
      // homeState is a remember key here, so a new state object rebuilds the callback and the
      // captured profileKey stays current.
      HomePanel.ACCOUNT -> AccountPanel(
        activity,
        remember(activity, homeState, sheetOpen, busy, controller) {
          { target: HomePanel ->
            when (target) {
              // AVATARS goes through openAvatarPicker with the current profileKey and false
              // instead of openPanel; every other target is pushed with openPanel and true.
              HomePanel.AVATARS -> openAvatarPicker(
                activity,
                homeState,
                panelStack,
                currentPanel,
                pendingKey,
                sheetOpen,
                homeState.profileKey,
                false,
              )
              else -> openPanel(
                controller,
                panelStack,
                activity,
                currentPanel,
                busy,
                pendingKey,
                sheetOpen,
                target,
                true,
              )
            }
          }
        },
      )
      // Passwords and sync likewise receive only the activity.
      HomePanel.PASSWORDS -> PasswordsPanel(activity)
      HomePanel.SYNC -> SyncPanel(activity)
      else -> Unit
    }
    // Leaves 12dp of space under the panel body, at the bottom of the sheet.
    androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
  }
}

/*
 * Draws a full-screen Compose prompt shown while a locked Home cannot be restored, offering three
 * ways forward. The caller supplies every action as a callback. The screen reads only
 * activity.home, for localized strings, and activity.restorationError, for the status line.
 * Sign-in and retry fire their callbacks directly. Opening a guest Home goes through a
 * confirmation dialog held in local remembered state, so guest() runs only after the user
 * confirms.
 */
/**
 * Renders the restoration prompt; it keeps no state beyond the dialog flag and does no work
 * itself, handing every action to retry, signIn or guest.
 */
@Composable
private fun LockedRestoration(
    activity: MainActivity,
    retry: () -> Unit,
    signIn: () -> Unit,
    guest: () -> Unit,
) {
    // home supplies every visible string: text picks between the Russian and the English variant,
    // and strings.cancel gives the shared cancel label.
    val home = activity.home
    // remember keeps the dialog flag across recompositions but not after leaving composition;
    // starting at false means the dialog is closed on first display.
    var guestConfirmation by remember { mutableStateOf(false) }
    // The inset paddings keep the content clear of the status bar, navigation bar and display
    // cutout, and verticalScroll keeps the centred column reachable on short or landscape screens.
    // The test tags on the column and buttons give UI tests stable handles.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .displayCutoutPadding()
            .padding(28.dp)
            .verticalScroll(rememberScrollState())
            .testTag("home_locked_restore"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            home.text("Войди в свой Дом", "Sign in to your Home"),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        // A non-null restorationError replaces the default hint, so the user sees why restoration
        // failed; null falls back to the generic sign-in prompt.
        Text(
            activity.restorationError
                ?: home.text(
                    "Подтверди вход в Mouse ID.",
                    "Confirm your Mouse ID sign-in.",
                ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            home.text(
                "Комнаты, окна и пароли остаются на этом устройстве. Они откроются после подтверждения входа.",
                "Your rooms, windows and passwords remain on this device. They open after your sign-in is verified.",
            ),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = signIn,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("restore_sign_in"),
        ) {
            Text(home.text("Войти в Mouse ID", "Sign in to Mouse ID"))
        }
        OutlinedButton(
            onClick = retry,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("restore_retry"),
        ) {
            Text(home.text("Повторить подключение", "Retry connection"))
        }
        // This button only raises the confirmation flag and never calls guest itself.
        TextButton(
            onClick = { guestConfirmation = true },
            modifier = Modifier.testTag("restore_guest"),
        ) {
            Text(home.text("Открыть гостевой Дом", "Open a guest Home"))
        }
    }
    // The dialog is composed outside the Column, so it overlays the screen instead of joining the
    // scrolling layout.
    if (guestConfirmation) {
        // Dismissing by tapping outside or pressing back clears the flag, just like Cancel.
        // Confirm clears the flag before calling guest(), so the dialog is already closed whether
        // guest() leaves this screen or not.
        GlassAlertDialog(
            onDismissRequest = { guestConfirmation = false },
            title = {
                Text(home.text("Открыть гостевой Дом?", "Open a guest Home?"))
            },
            text = {
                Text(
                    home.text(
                        "На устройстве откроется новый гостевой Дом. Данные Mouse ID сохранятся и будут доступны после входа в этот аккаунт.",
                        "A new guest Home will open on this device. Mouse ID data is preserved and becomes available after signing in to that account.",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        guestConfirmation = false
                        guest()
                    },
                    modifier = Modifier.testTag("restore_guest_confirm"),
                ) {
                    Text(
                        home.text("Открыть гостевой Дом", "Open a guest Home"),
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { guestConfirmation = false },
                    modifier = Modifier.testTag("restore_guest_cancel"),
                ) {
                    Text(home.strings.cancel)
                }
            },
        )
    }
}

/*
 * Builds the browser's main screen in Compose: a top bar with tabs, address bar, progress edge and
 * history strip, then a content area showing either the start screen or the page surface host, a
 * playback bar and a bottom inset spacer. BrowserChrome reads HomeState and the controller from
 * MainActivity on every recomposition. From them it derives flags such as start, page,
 * timelineVisible and currentChrome, which pick colours, insets and which children appear. A
 * SideEffect pushes the chosen colours back to the activity after each composition. Two small
 * buttons close a pending restore prompt by clearing a shared MutableState flag.
 */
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
    // Swallows pointer input and hides the area from accessibility while a panel is open.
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
        background = homeBackdrop(state),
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
                    .then(if (suggestionsEnabled) Modifier else blockPageTouches)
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

/*
 * Composable pieces for the home screen: binding a Gecko view to the active session, a site icon
 * with a globe fallback, a decorative private-start globe and a centered message page.
 * applyBrowserView is meant to run again on each update with the same view. It compares sessions
 * by identity and swaps only when they differ. When the browser shows for a newly bound session or
 * after being hidden, focus moves to the page after the next layout.
 */
// Binds the Gecko view to the active session and syncs its state with the browser chrome.
internal fun applyBrowserView(
    view: HomeGeckoView,
    showBrowser: Boolean,
    activeSession: GeckoSession?,
    controller: HomeController,
    background: Color,
    pagePullEnabled: Boolean,
    pullProgress: MutableFloatState,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    // Computed before the swap, because after setSession the identity test below would always
    // match. Example: the browser was hidden and is shown with the same session, so isEnabled is
    // false and this is true, and focus is handed over again.
    val needsSessionLayout = showBrowser && (!view.isEnabled || view.getSession() !== activeSession)
    controller.attachView(view)
    if (view.getSession() !== activeSession) {
        view.sessionCoverColor = background.toArgb()
        // Release runs even when activeSession is null, which leaves the view with no session.
        view.releaseSession()
        if (activeSession != null) {
            view.setSession(activeSession)
        }
    }
    // A hidden view stays in the hierarchy but cannot take focus. NO_HIDE_DESCENDANTS also keeps
    // accessibility services out of its whole subtree.
    view.setEnabled(showBrowser)
    view.setFocusable(showBrowser)
    view.setFocusableInTouchMode(showBrowser)
    view.importantForAccessibility = if (showBrowser) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    if (!showBrowser) {
        view.clearFocus()
        // Clearing both the view focus and the session focus keeps them in step while hidden.
        activeSession?.setFocused(false)
    }
    activeSession?.setActive(showBrowser)
    // Callbacks are set again on every call, so they always use the latest pullProgress and
    // controller.
    view.onPagePullProgress = { progress ->
        pullProgress.floatValue = progress
    }
    view.pagePullEnabled = pagePullEnabled
    // Only the bottom value reaches the filter, and the other callback argument is ignored.
    view.onBrowserInsetsChanged = { _, bottom ->
        controller.filter.setPageInsets(0, 0, bottom)
    }
    view.setBrowserInsets(0, 0, 0, 0)

    // Hand focus to the page once the view has been laid out.
    if (needsSessionLayout) {
        view.doOnLayout {
            // post defers the work past the layout pass. The identity check drops it if another
            // session was bound in the meantime.
            view.post {
                if (view.getSession() !== activeSession) {
                    return@post
                }
                // A forced clear takes focus from Compose fields and hides the keyboard before the
                // Gecko view requests focus.
                focusManager.clearFocus(force = true)
                keyboardController?.hide()
                view.requestFocus()
                activeSession?.setFocused(true)
                controller.showBrowserControls()
            }
        }
    }
}

/**
 * The state is always updated, but the controller is called only when showing. Hiding is carried
 * by the state alone.
 */
private fun setBrowserControlsVisible(controller: HomeController, controlsVisible: MutableState<Boolean>, visible: Boolean) {
    controlsVisible.value = visible
    if (visible) {
        controller.showBrowserControls()
    }
}

@Composable
internal fun PrivateStartArtwork() {
    // The constraints size the icon. Example: at 300×600 dp the globe is 100 dp wide, with a 150
    // dp bottom padding.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().testTag("home_private_start"),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Icon(
            imageVector = Icons.Outlined.Public,
            contentDescription = null,
            modifier = Modifier
                .padding(bottom = maxHeight / 4)
                .size(minOf(maxWidth, maxHeight) / 3),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f),
        )
    }
}

@Composable
fun SiteIcon(
    activity: MainActivity,
    url: String,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    val profileKey = activity.home.profileKey
    val privateMode = activity.home.privateMode
    // Ask for the icon again whenever the profile or private mode changes.
    LaunchedEffect(url, profileKey, privateMode) {
        activity.controller.requestIcon(url)
    }
    // This is read directly on each composition. While it is null, the tinted globe icon stands
    // in.
    val bitmap = activity.controller.iconForUrl(url)
    if (bitmap != null) {
        // Only the bitmap gets the 5 dp rounded clip, and the fallback icon keeps the plain
        // modifier.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(5.dp)),
            contentScale = ContentScale.Fit,
        )
    } else {
        Icon(Icons.Outlined.Public, contentDescription = null, modifier = modifier, tint = tint)
    }
}

@Composable
internal fun MessagePage(message: String, action: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Info,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        Text(message, lineHeight = 24.sp)
        Spacer(Modifier.height(20.dp))
        // The button only forwards onClick, so the caller decides what the action does.
        Button(onClick = onClick) {
            Text(action)
        }
    }
}

/*
 * Builds parts of the home menu in Compose: a heading for each panel, a list of saved sites and a
 * one-field text dialog. Headings and labels go through text with a Russian and an English form,
 * so the shown string is whichever one that call returns. SitesPanel shows either history or
 * bookmarks from one list and uses the bookmarks flag to choose its icons and row actions.
 * Opening, deleting and bookmark toggling are handed to the activity's home object.
 * TextEntryDialog keeps its own draft text and leaves closing to the caller.
 */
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
