/*
 * Turns a per-avatar span function into the index-based span provider a lazy grid expects,
 * resolving each index against the held avatar list.
 */
package black.mouse.home.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import black.mouse.home.identity.HomeAvatar

class AvatarPickerItemSpan(
    private val span: LazyGridItemSpanScope.(item: HomeAvatar) -> GridItemSpan,
    private val items: List<HomeAvatar>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = with(scope) {
        // The span lambda runs with the grid's span scope as its receiver, so it can read scope
        // values such as the line span.
        span(items[index])
    }
}
