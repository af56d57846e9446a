/*
 * Computes the position to display by advancing the last reported position by the elapsed time
 * times the playback rate, always clamped within zero and the duration.
 */
package black.mouse.home.ui

import kotlin.math.abs

fun mediaDisplayPosition(
    positionMs: Long,
    durationMs: Long,
    positionUpdatedAtMs: Long,
    displayTimeMs: Long,
    playbackRate: Float,
    playing: Boolean,
): Long {
    val duration = durationMs.coerceAtLeast(0L)
    val base = positionMs.coerceIn(0L, duration)
    // Only extrapolate while playing forward at a finite rate after a known update time.
    if (!playing || !(abs(playbackRate) <= Float.MAX_VALUE) || playbackRate <= 0f || positionUpdatedAtMs <= 0L || displayTimeMs <= positionUpdatedAtMs) {
        return base
    }
    val advanced = base + ((displayTimeMs - positionUpdatedAtMs).toDouble() * playbackRate.toDouble())
    // For example, base 10000, update at 5000, display at 7000 and rate 1.5 give 13000, capped at
    // the duration.
    return advanced.coerceIn(0.0, duration.toDouble()).toLong().coerceAtMost(duration)
}
