/*
 * A cold filtering flow. Each collect starts a fresh upstream collection, wrapping the caller's
 * collector in a HomeRoomFilterCollector.
 */
package black.mouse.home.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits the upstream grid scroll positions whose third flag is false. */
class HomeRoomFilterFlow(
    private val upstream: Flow<Triple<Int, Int, Boolean>>
) : Flow<Triple<Int, Int, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<Int, Int, Boolean>>) {
        upstream.collect(HomeRoomFilterCollector(collector))
    }
}
