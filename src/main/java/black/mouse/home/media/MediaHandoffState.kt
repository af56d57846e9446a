/*
 * Arms a GRACE_MS window when playing media is handed off. begin refuses if nothing was playing or
 * a window is already armed. For example, begun at 1000 the deadline is 6000: retained is true
 * until then, and remainingMs never goes below zero.
 */
package black.mouse.home.media

class MediaHandoffState {
    var deadlineMs: Long? = null
        private set
    val armed: Boolean get() = deadlineMs != null

    fun begin(wasPlaying: Boolean, nowMs: Long): Boolean {
        if (!wasPlaying || armed) return false
        deadlineMs = nowMs + GRACE_MS
        return true
    }

    fun retained(nowMs: Long): Boolean = deadlineMs?.let { nowMs < it } == true

    fun remainingMs(nowMs: Long): Long = deadlineMs?.let { (it - nowMs).coerceAtLeast(0L) } ?: 0L

    fun clear() { deadlineMs = null }

    companion object {
        const val GRACE_MS = 5_000L
    }
}
