/*
 * An immutable saved page, stamped with a random id and its creation time in milliseconds.
 */
package black.mouse.home.model

import java.util.UUID

data class SavedSite(
    val id: String = UUID.randomUUID().toString(),
    val url: String,
    val title: String,
    val at: Long = System.currentTimeMillis(),
)
