/*
 * Holds the glass state for the address controls and, when present, the player.
 */
package black.mouse.home.ui

internal data class PageControlsGlass(
    val address: PageGlass,
    val player: PageGlass?,
)
