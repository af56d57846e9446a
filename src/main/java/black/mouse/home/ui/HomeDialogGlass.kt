/*
 * Attaches a DialogGlass to dialog windows, both for a platform Dialog and for Compose dialogs,
 * each with a night flag. showGlassDialog takes the flag from the theme setting. The Compose path
 * judges night from background luminance instead. GlassAlertDialog puts GlassDialogWindow in its
 * title slot, which finds the hosting window and ties the glass to a DisposableEffect.
 */
package black.mouse.home.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.view.View
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import black.mouse.home.MainActivity

fun showGlassDialog(activity: Activity, dialog: Dialog) {
    dialog.show()
    // When the activity is not a MainActivity, the stored "theme" preference is used, with
    // "system" as the default.
    val appearance = (activity as? MainActivity)?.home?.theme
        ?: activity.getSharedPreferences("mouse-home-preferences", Context.MODE_PRIVATE)
            .getString("theme", "system")
    // Because && binds tighter than ||, "dark" always means night and "system" follows the device
    // night mode. Any other value means day.
    val night = appearance == "dark" || appearance == "system" &&
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
    // A dialog without a window gets no glass.
    dialog.window?.let { DialogGlass(activity, it, night) }
}

@Composable
fun GlassDialogWindow() {
    val view = LocalView.current
    // Walks the ContextWrapper base contexts until an Activity appears. The result is null if the
    // chain ends without one.
    val activity = generateSequence(LocalContext.current) { (it as? ContextWrapper)?.baseContext }
        .filterIsInstance<Activity>()
        .firstOrNull()
    // A background luminance of 0.1 counts as night, while 0.5 counts as day.
    val night = MaterialTheme.colorScheme.background.luminance() < .3f
    val home = (activity as? MainActivity)?.home
    // A change to any key closes the current glass and builds a new one, for example when the
    // profile, private mode or current page changes.
    DisposableEffect(
        view,
        activity,
        night,
        home?.profileKey,
        home?.privateMode,
        home?.current?.id,
        home?.current?.url
    ) {
        // Find the dialog window hosting this composition by walking up the view tree
        val glass = generateSequence(view) { it.parent as? View }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()
            ?.window
            ?.let { activity?.let { safeActivity -> DialogGlass(safeActivity, it, night) } }
        onDispose { glass?.close() }
    }
}

@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    properties: DialogProperties = DialogProperties()
) {
    // The container is 68% opaque with zero tonal elevation, so the glass behind it stays visible.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = {
            // The title slot is always composed, so it hosts the glass effect
            GlassDialogWindow()
            title?.invoke()
        },
        text = text,
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .68f),
        tonalElevation = 0.dp,
        properties = properties
    )
}
