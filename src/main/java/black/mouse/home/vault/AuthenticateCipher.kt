/*
 * Suspends until the user unlocks the given cipher with a strong biometric, then returns that
 * cipher, now usable for the key it guards. The prompt is built on the main dispatcher, and its
 * callbacks run on the main executor.
 */
package black.mouse.home.vault

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal suspend fun FragmentActivity.authenticateCipher(cipher: Cipher): Cipher = withContext(Dispatchers.Main) {
    suspendCancellableCoroutine { continuation ->
        val prompt = BiometricPrompt(
            this@authenticateCipher,
            ContextCompat.getMainExecutor(this@authenticateCipher),
            PromptAuthCallback(continuation),
        )
        // This is registered before authenticate, so a cancellation that arrives while the prompt
        // is shown dismisses it.
        continuation.invokeOnCancellation(PromptCancelHandler(prompt))
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Пароли Mouse")
            .setSubtitle("Открыть сохранённые входы на этом устройстве")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Отмена")
            .build()
        // Wrapping the cipher in a CryptoObject ties the unlock to its key. A negative button is
        // required because device credentials are not allowed.
        prompt.authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
