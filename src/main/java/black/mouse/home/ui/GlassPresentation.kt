/*
 * Records the timing of one glass frame, from sampling through copy, processing and blur to
 * drawing, with the processing thread's CPU times at each stage.
 */
package black.mouse.home.ui

/**
 * Equality and copying are structural, as for any data class.
 */
data class GlassPresentation(
    val sequence: Long,
    val sampledAtNanos: Long,
    val readyAtNanos: Long,
    val drawnAtNanos: Long,
    val pixels: Int,
    val signature: Long,
    val copyRequestedAtNanos: Long,
    val copyCompletedAtNanos: Long,
    val processingStartedAtNanos: Long,
    val blurStartedAtNanos: Long,
    val blurFinishedAtNanos: Long,
    val processingFinishedAtNanos: Long,
    val processingThreadId: Int,
    val processingStartedThreadCpuNanos: Long,
    val blurStartedThreadCpuNanos: Long,
    val blurFinishedThreadCpuNanos: Long,
    val processingFinishedThreadCpuNanos: Long,
)
