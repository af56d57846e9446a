/*
 * Holds sync status; the defaults describe an idle phase with no last sync time and nothing
 * pending.
 */
package black.mouse.home.sync

data class SyncState(
    val phase: String = "idle",
    val lastSyncedAt: Long? = null,
    val pendingRemote: Boolean = false,
    val error: String = "",
)
