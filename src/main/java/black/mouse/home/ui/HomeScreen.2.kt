/*
 * Builds the body of the home bottom sheet: a header row with an optional back button, the panel
 * title and a close button, then the panel body chosen by the panel value. Navigation state lives
 * in state holders owned by the caller (panelStack, currentPanel, busy, sheetOpen, pendingKey).
 * This code changes them only through openPanel, backPanel, closePanel, openAvatarPicker and
 * setBusy, called from callbacks it builds here. Each callback is remembered on the holders it
 * captures, so child panels get the same lambda across recompositions. Sheet height depends on the
 * panel, and after each composition the dialog's system bar icons are matched to the surface
 * brightness.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import black.mouse.home.MainActivity
import black.mouse.home.engine.HomeController
import black.mouse.home.model.HomeState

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
  pendingKey: MutableState<String>,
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
  val selectedPanel = panel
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
            selectedPanel == HomePanel.AVATARS -> Modifier.fillMaxHeight(0.88f)
            selectedPanel == HomePanel.WINDOWS || selectedPanel == HomePanel.ROOMS ->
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
          enabled = !isBusy(busy),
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
        panelTitle(selectedPanel, homeState),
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
        enabled = panelOf(currentPanel) != HomePanel.AVATARS || !isBusy(busy),
      ) {
        Icon(
          Icons.Outlined.Close,
          contentDescription = homeState.text("Закрыть", "Close"),
        )
      }
    }
    // Dispatches on the panel parameter. WINDOWS, ROOMS and OVERFLOW draw no body here but still
    // get the header and their sizing above.
    when (selectedPanel) {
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
        SitesPanel(activity, sites, bookmarks = true, onBack = remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      }
      HomePanel.HISTORY -> {
        // History is copied the same way and shown through the same SitesPanel, with bookmarks =
        // false.
        val sites = homeState.history.toList()
        SitesPanel(activity, sites, bookmarks = false, onBack = remember(busy, sheetOpen, activity) { { closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen) } })
      }
      HomePanel.DOWNLOADS -> DownloadsPanel(activity)
      HomePanel.AVATARS ->
        key(homeState.profileKey) {
          // The current sheetOpen value is passed as modalVisible, so the picker knows whether it
          // is showing inside the sheet.
          val open = isSheetOpen(sheetOpen)
          AvatarPickerPanel(
            activity = activity,
            modalVisible = open,
            onBack = remember(busy, sheetOpen, activity) {
              {
                // Clears busy before leaving. onDismiss below navigates the same way but leaves
                // busy as it is.
                setBusy(busy, false)
                if (isSheetOpen(sheetOpen)) closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen)
                else backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity)
              }
            },
            onDismiss = remember(sheetOpen, busy, activity) {
              {
                // With the sheet open, dismissing closes the panel session; otherwise it steps
                // back to the previous panel.
                if (isSheetOpen(sheetOpen)) closePanel(activity, panelStack, currentPanel, busy, pendingKey, sheetOpen)
                else backPanel(panelStack, currentPanel, busy, sheetOpen, pendingKey, activity)
              }
            },
            onBusyChange = remember(busy) { { isBusy -> setBusy(busy, isBusy) } },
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
