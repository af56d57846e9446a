/*
 * Composable pieces for the home screen: binding a Gecko view to the active session, a site icon
 * with a globe fallback, a decorative private-start globe and a centered message page.
 * applyBrowserView is meant to run again on each update with the same view. It compares sessions
 * by identity and swaps only when they differ. When the browser shows for a newly bound session or
 * after being hidden, focus moves to the page after the next layout.
 */
package black.mouse.home.ui

import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.doOnLayout

import black.mouse.home.MainActivity
import black.mouse.home.engine.HomeController
import black.mouse.home.engine.HomeGeckoView

import org.mozilla.geckoview.GeckoSession

// Binds the Gecko view to the active session and syncs its state with the browser chrome.
private fun applyBrowserView(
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
        view.setSessionCoverColor(background.toArgb())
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
    view.setOnPagePullProgress { progress ->
        pullProgress.floatValue = progress
    }
    view.setPagePullEnabled(pagePullEnabled)
    // Only the bottom value reaches the filter, and the other callback argument is ignored.
    view.setOnBrowserInsetsChanged { _, bottom ->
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
private fun PrivateStartArtwork() {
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
private fun MessagePage(message: String, action: String, onClick: () -> Unit) {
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
