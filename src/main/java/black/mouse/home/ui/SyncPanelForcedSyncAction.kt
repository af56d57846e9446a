/*
 * Home action that calls the activity's synchronize with force set to true and suspends until it
 * returns.
 */
package black.mouse.home.ui

import black.mouse.home.MainActivity

class SyncPanelForcedSyncAction(
    private val activity: MainActivity,
) : HomeAction {
    override suspend operator fun invoke() {
        activity.synchronize(force = true)
    }
}
