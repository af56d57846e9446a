/*
 * Describes one window in a room; by default it gets a fresh random id and opens the start page.
 */
package black.mouse.home.model

import java.util.UUID

data class HomeWindow(
    val id: String = UUID.randomUUID().toString(),
    val roomId: String,
    val privateMode: Boolean = false,
    val url: String = "mouse://start",
    val title: String = "",
    val desktopMode: Boolean = false,
)
