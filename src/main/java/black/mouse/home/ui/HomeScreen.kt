/*
 * Composes the home screen from the activity's home, controller and account objects plus panel
 * state remembered here: the selected panel, a history of earlier panels, the avatar picker's
 * owner and two per-profile flags. The state holders themselves are handed to openAvatarPicker,
 * backAction and themedContent, so those helpers read and write the same state that the effects
 * below inspect. Keyed effects re-run when settings, account phase or startup flags change. Back
 * presses are intercepted only while the chrome is revealed.
 */
package black.mouse.home.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import black.mouse.home.MainActivity
import kotlinx.coroutines.delay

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
        controller.filter.enabled = home.blockAds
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
        backAction(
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
        themedContent(home, activity, scope, focusManager, publishingProfileState, firstAvatarChoiceState, controller, selectedPanelState, history, avatarOwnerState)
    }
}
