/*
 * Every two seconds, asks the TV for its state, skipping rounds while busy, until the scope ends,
 * the screen hides, the link drops or the ticket goes stale.
 */
package black.mouse.home.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun TvActivity.pollConnectionState(
    scope: CoroutineScope,
    ticket: Long,
) {
    while (scope.isActive && visible && connected && epoch.get() == ticket) {
        delay(2000)
        if (!busy) send("state", emptyMap(), true)
    }
}
