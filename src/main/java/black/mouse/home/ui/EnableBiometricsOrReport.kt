/*
 * Turns on biometric unlock for the vault. If enableBiometrics throws, it stores a two-language
 * message in error instead, and busy is cleared whether the attempt succeeds or fails.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import black.mouse.home.vault.LocalPasswordVault

internal suspend fun enableBiometricsOrReport(
    vault: LocalPasswordVault,
    activity: MainActivity,
    state: HomeState,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        vault.enableBiometrics(activity)
    } catch (e: Exception) {
        error.value = state.text(
            "Не удалось включить отпечаток. Пароль Mouse ID продолжает работать.",
            "Could not enable biometrics. Your Mouse ID password still works."
        )
    } finally {
        // This runs in finally, so busy never stays true after the attempt.
        busy.value = false
    }
}
