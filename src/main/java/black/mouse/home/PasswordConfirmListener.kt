/*
 * Reads the typed password when the confirm button is pressed and hands it to a waiting coroutine
 * as a character array.
 */
package black.mouse.home

import android.content.DialogInterface
import android.widget.EditText

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class PasswordConfirmListener(
    private val input: EditText,
    private val continuation: CancellableContinuation<CharArray?>,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val password = input.text.toString().toCharArray()
        // The field is cleared at once, so the password then lives only in the array.
        input.text.clear()
        if (continuation.isActive) {
            continuation.resume(password)
        } else {
            // Nobody is waiting for the password any more, so wipe it.
            password.fill('\u0000')
        }
    }
}
