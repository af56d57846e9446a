/*
 * Runs the activity's password unlock as a suspend call, then always releases the busy state
 * passed in.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState

import black.mouse.home.MainActivity

// Clears the busy flag whether unlocking succeeds or fails.
internal suspend fun runPasswordsUnlock(
    activity: MainActivity,
    busy: MutableState<Boolean>,
) {
    try {
        activity.unlockPasswords()
    } finally {
        busy.value = false
    }
}
