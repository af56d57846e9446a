/*
 * Sends the named action with its fields. Each call uses a new random UUID with its hyphens
 * stripped and returns the map that command gives back.
 */
package black.mouse.home.tv

import black.mouse.tvlink.TvClient
import java.util.UUID

internal suspend fun sendCommand(
    connection: TvClient,
    action: String,
    fields: Map<String, Any>,
): Map<String, Any> =
    connection.command(UUID.randomUUID().toString().replace("-", ""), action, fields)
