/*
 * Holds one immutable frame made of an image, a Rect, a foreground color and optional per-region
 * GlassInk entries, together with a sequence number, a signature and a set of nanosecond timing
 * and thread readings.
 */
package black.mouse.home.ui

import android.graphics.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

/**
 * As a data class, equals and copy cover every field, timings included; any field left unset keeps
 * its default of 0L, or -1 for the thread fields.
 */
data class GlassFrame(
    val image: ImageBitmap,
    val bounds: Rect,
    val foreground: Color,
    val regionalInk: List<GlassInk> = emptyList(),
    val sequence: Long = 0L,
    val sampledAtNanos: Long = 0L,
    val readyAtNanos: Long = 0L,
    val signature: Long = 0L,
    val copyRequestedAtNanos: Long = 0L,
    val copyCompletedAtNanos: Long = 0L,
    val processingStartedAtNanos: Long = 0L,
    val blurStartedAtNanos: Long = 0L,
    val blurFinishedAtNanos: Long = 0L,
    val processingFinishedAtNanos: Long = 0L,
    val processingThreadId: Int = -1,
    val processingStartedThreadCpuNanos: Long = -1L,
    val blurStartedThreadCpuNanos: Long = -1L,
    val blurFinishedThreadCpuNanos: Long = -1L,
    val processingFinishedThreadCpuNanos: Long = -1L,
)
