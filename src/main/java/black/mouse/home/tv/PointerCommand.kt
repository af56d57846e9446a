/*
 * Sends a "pointer" command with the given fields under a fresh random id of 32 hex digits.
 */
package black.mouse.home.tv

import black.mouse.tvlink.TvClient
import java.util.UUID

internal suspend fun sendPointer(
    connection: TvClient,
    fields: Map<String, Any>,
): Map<String, Any> = connection.command(UUID.randomUUID().toString().replace("-", ""), "pointer", fields)
