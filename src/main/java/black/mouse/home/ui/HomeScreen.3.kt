/*
 * Draws a full-screen Compose prompt shown while a locked Home cannot be restored, offering three
 * ways forward. The caller supplies every action as a callback. The screen reads only
 * activity.home, for localized strings, and activity.restorationError, for the status line.
 * Sign-in and retry fire their callbacks directly. Opening a guest Home goes through a
 * confirmation dialog held in local remembered state, so guest() runs only after the user
 * confirms.
 */
package black.mouse.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import black.mouse.home.MainActivity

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
