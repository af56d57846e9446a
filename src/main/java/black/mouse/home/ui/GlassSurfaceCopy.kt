/*
 * Holds one processed bitmap copy with its roughness readings before and after blur, ink results,
 * a signature, and wall-clock and thread-CPU timestamps for each processing stage.
 */
package black.mouse.home.ui

import android.graphics.Bitmap

/**
 * Each stage has a wall-clock and a thread-CPU time, so subtracting two stamps gives how long that
 * stage took.
 */
internal data class GlassSurfaceCopy(
    val bitmap: Bitmap,
    val requestedAtNanos: Long,
    val completedAtNanos: Long,
    val sourceRoughness: Double,
    val blurredRoughness: Double,
    val foreground: Int,
    val regionalInk: List<GlassSampleInk>,
    val signature: Long,
    val processingStartedAtNanos: Long,
    val blurStartedAtNanos: Long,
    val blurFinishedAtNanos: Long,
    val processingFinishedAtNanos: Long,
    val processingThreadId: Int,
    val processingStartedThreadCpuNanos: Long,
    val blurStartedThreadCpuNanos: Long,
    val blurFinishedThreadCpuNanos: Long,
    val processingFinishedThreadCpuNanos: Long
)
