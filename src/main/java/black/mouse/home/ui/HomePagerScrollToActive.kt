/*
 * Jumps the pager to a target page when called, doing nothing if it already rests there.
 */
package black.mouse.home.ui

import androidx.compose.foundation.pager.PagerState

/** Scrolls the [PagerState] to [activeIndex] when it has not yet settled there. */
class HomePagerScrollToActive(
    private val pager: PagerState,
    private val activeIndex: Int
) {
    suspend operator fun invoke() {
        // Comparing settledPage means a pager still swiping elsewhere gets snapped straight to
        // activeIndex.
        if (pager.settledPage != activeIndex) pager.scrollToPage(activeIndex)
    }
}
