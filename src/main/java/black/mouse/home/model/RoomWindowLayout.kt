/*
 * Splits a room's windows into at most twelve tiles and an overflow list, and decides whether an
 * add tile fits.
 */
package black.mouse.home.model

data class RoomWindowLayout(
    val tiles: List<HomeWindow>,
    val overflow: List<HomeWindow>,
    val showAddTile: Boolean,
) {
    companion object {
        const val CAPACITY = 12

        fun from(windows: List<HomeWindow>): RoomWindowLayout {
            // Start-page windows never count toward capacity; for example, 15 other windows give
            // 12 tiles, 3 overflow and no add tile.
            val scrollable = windows.filter { it.url != "mouse://start" }
            return RoomWindowLayout(
                tiles = scrollable.take(CAPACITY),
                overflow = scrollable.drop(CAPACITY),
                showAddTile = scrollable.size < CAPACITY,
            )
        }
    }
}
