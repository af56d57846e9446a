/*
 * Resumes a waiting coroutine with null when the dialog is cancelled, such as by the back button,
 * after clearing the field.
 */
package black.mouse.home

import android.content.DialogInterface
import android.widget.EditText

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class PasswordDismissListener(
    private val input: EditText,
    private val continuation: CancellableContinuation<CharArray?>,
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        input.text.clear()
        // Skips a continuation that was already resumed or cancelled.
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}
