/*
 * Closes the shown biometric prompt when the coroutine awaiting it is cancelled.
 */
package black.mouse.home.vault

import androidx.biometric.BiometricPrompt

internal class PromptCancelHandler(private val prompt: BiometricPrompt) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = prompt.cancelAuthentication()
}
