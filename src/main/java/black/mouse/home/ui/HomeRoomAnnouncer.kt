/*
 * Collects grid scroll positions and, on the current page, asks the accessibility framework to
 * re-read the grid's subtree once the grid comes to rest somewhere new. Every emission is stored
 * in the shared announcedPosition ref, so the first one only records a position and each later
 * change schedules a posted check. The post runs on a later main-thread pass and drops the event
 * if the scope, window, visibility, focus or grid position has changed by then.
 */
package black.mouse.home.ui

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

class HomeRoomAnnouncer(
    private val currentPage: Boolean,
    private val announcedPosition: Ref.ObjectRef<Pair<Int, Int>?>,
    private val host: View,
    private val scope: CoroutineScope,
    private val gridState: LazyGridState
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(position: Triple<Int, Int, Boolean>) {
        val firstVisibleIndex = position.first
        val firstVisibleOffset = position.second
        val current = firstVisibleIndex to firstVisibleOffset
        if (currentPage) {
            val previous = announcedPosition.element
            // A null previous means nothing has been recorded yet, and an equal pair means the
            // grid is at the same spot, so neither case announces.
            if (previous != null && previous != current) {
                host.post {
                    // Only notify if the grid is still resting at the announced position.
                    if (
                        scope.isActive &&
                        host.isAttachedToWindow &&
                        host.isShown &&
                        host.hasWindowFocus() &&
                        !gridState.isScrollInProgress &&
                        gridState.firstVisibleItemIndex == firstVisibleIndex &&
                        gridState.firstVisibleItemScrollOffset == firstVisibleOffset
                    ) {
                        // The parent is null when the view is detached, and then no event is sent.
                        host.parent?.notifySubtreeAccessibilityStateChanged(
                            host,
                            host,
                            AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
                        )
                    }
                }
            }
        }
        // Stored on every emission, even when currentPage is false, so the next comparison always
        // uses the latest position.
        announcedPosition.element = current
    }
}
