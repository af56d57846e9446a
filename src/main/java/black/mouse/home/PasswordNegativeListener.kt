/*
 * Resumes a waiting coroutine with null when the dialog's negative button is pressed, after
 * clearing the field.
 */
package black.mouse.home

import android.content.DialogInterface
import android.widget.EditText

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class PasswordNegativeListener(
    private val input: EditText,
    private val continuation: CancellableContinuation<CharArray?>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        input.text.clear()
        // Skips a continuation that was already resumed or cancelled.
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }
}
