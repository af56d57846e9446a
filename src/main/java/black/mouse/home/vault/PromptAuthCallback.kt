/*
 * Turns biometric prompt callbacks into one result for a suspended coroutine. Success resumes it
 * with the authenticated cipher, and any error resumes it with an exception. The isActive checks
 * stop a second resume, or a resume after cancellation.
 */
package black.mouse.home.vault

import androidx.biometric.BiometricPrompt
import javax.crypto.Cipher
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class PromptAuthCallback(private val continuation: CancellableContinuation<Cipher>) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // A success without a crypto object leaves no usable cipher, so it is reported as a
        // failure.
        val cipher = result.cryptoObject?.cipher
        if (continuation.isActive) {
            if (cipher != null) continuation.resume(cipher)
            else continuation.resumeWithException(
                IllegalStateException("Система не предоставила доступ к ключу")
            )
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        if (continuation.isActive) {
            continuation.resumeWithException(
                IllegalStateException("Подтверждение отпечатком отменено или недоступно")
            )
        }
    }
}
