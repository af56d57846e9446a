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
package black.mouse.home.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import black.mouse.home.MainActivity
import black.mouse.home.engine.HomeController
import black.mouse.home.identity.AccountState
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.model.HomeState
import kotlinx.coroutines.CoroutineScope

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
        HomeScreenBody(state, activity, scope, focusManager, activePanel, downloadMembersOpen, controller, avatarIntroApplied, panelBackStack, pendingAvatarUser)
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
