/*
 * Suspends until the requester has brought its element into view.
 */
package black.mouse.home.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

private suspend fun bringActiveRoomIntoView(requester: BringIntoViewRequester) {
    requester.bringIntoView()
}
