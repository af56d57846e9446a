/*
 * Suspends while feeding each change of the pager's settled page to HomeSettledPageCollector,
 * until the collecting coroutine is cancelled.
 */
package black.mouse.home.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusManager
import black.mouse.home.MainActivity
import black.mouse.home.model.HomeState
import kotlinx.coroutines.flow.drop

/**
 * Watches the pager's settled page, skipping the current value, and hands each later
 * settled page to [HomeSettledPageCollector].
 */
class HomeSettledPageWatcher(
    private val pager: PagerState,
    private val state: HomeState,
    private val focus: FocusManager,
    private val activity: MainActivity
) {
    suspend operator fun invoke() {
        // snapshotFlow emits the starting page and then only changed values; drop(1) discards the
        // start, so only real settles select rooms.
        snapshotFlow { pager.settledPage }
            .drop(1)
            .collect(HomeSettledPageCollector(state, focus, activity, pager))
    }
}
