/*
 * Turns the selected URIs into prepared files through the store, then either confirms the pending
 * prompt with their URIs or dismisses it. Every path answers the prompt if nothing else has. The
 * finally block discards prepared files unless the session has retained them, and it always
 * cancels the preparation. The activity's upload fields are cleared only while they still refer to
 * this preparation.
 */
package black.mouse.home

import android.net.Uri
import black.mouse.home.engine.HomeUploadStore
import java.util.concurrent.CancellationException

internal class PrepareUploadTask(
    private val store: HomeUploadStore,
    private val selected: List<Uri>,
    private val pending: MainActivity.PendingUpload,
    private val preparation: HomeUploadStore.Preparation,
    private val activity: MainActivity,
) {
    suspend fun run() {
        var prepared: HomeUploadStore.PreparedFiles? = null
        try {
            prepared = store.prepare(selected, pending.privateMode, preparation)
            // If the prompt was already completed elsewhere, nothing is answered here, and the
            // prepared files are discarded in finally.
            if (!pending.prompt.isComplete) {
                // If the activity no longer considers this upload valid, the prompt is dismissed
                // rather than confirmed with the files.
                if (activity.validUpload(pending)) {
                    val response = pending.prompt.confirm(activity, prepared.uris)
                    store.retain(pending.session, prepared)
                    // The session owns the retained files now, so they must not be discarded below.
                    prepared = null
                    pending.output.complete(response)
                } else {
                    pending.output.complete(pending.prompt.dismiss())
                }
            }
        } catch (error: CancellationException) {
            // Cancellation still answers the prompt, then is rethrown so the coroutine stays
            // cancelled.
            if (!pending.prompt.isComplete) pending.output.complete(pending.prompt.dismiss())
            throw error
        } catch (error: Exception) {
            if (!pending.prompt.isComplete) pending.output.complete(pending.prompt.dismiss())
            // The user is notified only while this upload is still valid, with a separate message
            // when the selection is too large.
            if (activity.validUpload(pending)) {
                activity.notify(
                    if (error is HomeUploadStore.SelectionTooLarge) {
                        activity.home.text(
                            "Для выбранных файлов не хватает временного места или их общий размер превышает 2 ГБ.",
                            "The selected files exceed the available temporary space or the 2 GB selection limit.",
                        )
                    } else {
                        activity.home.text(
                            "Не удалось прочитать выбранные файлы. Выбери их снова.",
                            "The selected files could not be read. Please choose them again.",
                        )
                    },
                )
            }
        } finally {
            prepared?.let(store::discard)
            preparation.cancel()
            // This identity check matters because a newer preparation may have replaced this one,
            // and its state must not be cleared.
            if (activity.uploadPreparation === preparation) {
                activity.preparingUpload = null
                activity.uploadPreparation = null
                activity.uploadJob = null
            }
        }
    }
}
