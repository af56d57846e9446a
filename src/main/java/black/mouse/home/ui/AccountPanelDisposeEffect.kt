/*
 * Teardown for the account panel effect. It stops lifecycle observation, resets all password-field
 * state so nothing typed survives, and lifts screen-capture protection unless private mode still
 * needs it.
 */
package black.mouse.home.ui

import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleEventObserver
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState

internal class AccountPanelDisposeEffect(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val s: HomeState,
    private val passwordFieldGeneration: MutableIntState,
    private val restorePasswordFocus: MutableState<Boolean>,
    private val passwordVisible: MutableState<Boolean>,
    private val password: MutableState<TextFieldValue>
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        // Each dispose advances the counter, so it differs from any value read before this panel
        // closed.
        passwordFieldGeneration.intValue += 1
        restorePasswordFocus.value = false
        passwordVisible.value = false
        // An empty TextFieldValue drops both the text and its selection.
        password.value = TextFieldValue()
        // Closing the panel releases FLAG_SECURE unless private mode keeps it on.
        if (!s.privateMode) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
