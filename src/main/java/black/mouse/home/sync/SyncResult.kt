/*
 * Holds the outcome of one sync: the merged JSON document, its revision and two status flags.
 */
package black.mouse.home.sync

import org.json.JSONObject

data class SyncResult(
    val merged: JSONObject,
    val revision: Long,
    val pendingRemote: Boolean,
    val applied: Boolean,
)
