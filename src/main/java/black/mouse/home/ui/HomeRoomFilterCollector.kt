/*
 * Wraps a downstream collector and passes on only the positions whose Boolean flag is false,
 * silently dropping the rest.
 */
package black.mouse.home.ui

import kotlinx.coroutines.flow.FlowCollector

class HomeRoomFilterCollector(
    private val collector: FlowCollector<Triple<Int, Int, Boolean>>
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        // Forward only positions whose third flag is false.
        if (!value.third) collector.emit(value)
    }
}
