/*
 * Gathers process-wide debug numbers on how the glass sampler performs. presented keeps a rolling
 * record of the latest 480 frame presentations, ignoring frames whose sequence is not newer than
 * the last one recorded, and bumps the shared counters in GlassSamplerTrace. copied updates
 * per-sample counters and roughness values, and the snapshot functions let callers read these
 * records.
 */
package black.mouse.home.ui

import android.os.SystemClock
import kotlin.collections.ArrayDeque

/** Debug counters and recent presentation timings for the glass sampler. */
object GlassDiagnostics {
    /**
     * The initial capacity matches the 480-entry cap kept in presented.
     */
    private val presentations = ArrayDeque<GlassPresentation>(480)
    /**
     * Sequence of the newest frame recorded, used to drop repeats.
     */
    private var lastPresented = 0L

    var frames = 0L
        private set
    var maxSamplePixels = 0
        private set
    var lastBlurredPixels = 0
        private set
    var sourceRoughness = 0.0
        private set
    var blurredRoughness = 0.0
        private set
    val edgeFrames = 0L
    val maxEdgeSamplePixels = 0
    val barContrastSamples = 0L
    val lastBarSamplePixels = 0
    val maxBarSamplePixels = 0
    val topLuminance = 0.0
    val bottomLuminance = 0.0

    // Pausing is not supported; this always fails.
    internal fun setPauseForFixture(paused: Boolean) {
        check(false)
    }

    internal fun samplerSnapshot(): Map<String, Any?> = GlassSamplerTrace.snapshot()

    /**
     * Only entries with a sequence strictly above the argument are returned, so a caller can poll
     * incrementally by passing the last sequence it saw.
     */
    internal fun presentationSnapshot(afterSequence: Long): List<GlassPresentation> =
        presentations.filter { it.sequence > afterSequence }

    internal fun presented(frame: GlassFrame) {
        // Repeated and out-of-order frames are skipped; after sequence 7 is recorded, a frame
        // numbered 5 or 7 is ignored.
        if (frame.sequence <= lastPresented) return
        lastPresented = frame.sequence
        // The presentation time is taken here, not from the frame, and the trace counters below
        // use this same time.
        val now = SystemClock.elapsedRealtimeNanos()
        // Keep only the most recent 480 presentations.
        if (presentations.size == 480) presentations.removeFirst()
        presentations.addLast(
            GlassPresentation(
                frame.sequence,
                frame.sampledAtNanos,
                frame.readyAtNanos,
                now,
                frame.image.width * frame.image.height,
                frame.signature,
                frame.copyRequestedAtNanos,
                frame.copyCompletedAtNanos,
                frame.processingStartedAtNanos,
                frame.blurStartedAtNanos,
                frame.blurFinishedAtNanos,
                frame.processingFinishedAtNanos,
                frame.processingThreadId,
                frame.processingStartedThreadCpuNanos,
                frame.blurStartedThreadCpuNanos,
                frame.blurFinishedThreadCpuNanos,
                frame.processingFinishedThreadCpuNanos,
            ),
        )
        GlassSamplerTrace.presented = GlassSamplerTrace.presented + 1L
        GlassSamplerTrace.lastPresentedSequence = frame.sequence
        GlassSamplerTrace.lastPresentedAtNanos = now
    }

    /**
     * frames counts calls and maxSamplePixels keeps the running maximum, while the other three
     * hold only the most recent sample.
     */
    internal fun copied(pixels: Int, before: Double, after: Double) {
        frames += 1L
        maxSamplePixels = maxOf(maxSamplePixels, pixels)
        lastBlurredPixels = pixels
        sourceRoughness = before
        blurredRoughness = after
    }
}
