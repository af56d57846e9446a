/*
 * Runs the controller's configure on the main dispatcher.
 */
package black.mouse.home.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeUpdater.Controller.configureForTest(value: UpdateTrust): Unit = withContext(Dispatchers.Main) {
    configure(value)
}
