/*
 * Home action that calls the activity's synchronize with no arguments and suspends until it
 * returns.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity

class SyncPanelSyncAction(
    private val activity: MainActivity,
) : HomeAction {
    override suspend operator fun invoke() {
        activity.synchronize()
    }
}
