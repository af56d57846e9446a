/*
 * Names a room; each instance gets a random UUID id unless one is given.
 */
package black.mouse.home.model

import java.util.UUID

data class HomeRoom(val id: String = UUID.randomUUID().toString(), val name: String)
