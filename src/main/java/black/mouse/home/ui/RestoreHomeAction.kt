/*
 * Coroutine block that calls restoreHome on the activity with true and ignores its scope argument.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity
import kotlinx.coroutines.CoroutineScope

internal class RestoreHomeAction(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.restoreHome(true)
    }
}
