/*
 * Handles a failed or cancelled password wait by clearing the typed text and closing the dialog.
 */
package black.mouse.home

import android.app.AlertDialog
import android.widget.EditText

internal class AskPasswordCancel(
    private val input: EditText,
    private val dialog: AlertDialog,
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        input.text.clear()
        dialog.dismiss()
    }
}
