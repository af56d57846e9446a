/*
 * Collects diagnostic counters and timestamps for a glass sampling loop in one process-wide
 * object, for reading back as a single map. Code elsewhere bumps the counters directly, while
 * `requested`, `callback` and `settled` track which request is in flight: `requested` opens one,
 * `callback` records its outcome and closes it. `cancelledDelivery` moves its increment onto the
 * main thread. `snapshot` copies every value into an ordered map stamped with the current
 * elapsed-realtime time.
 */
package black.mouse.home.ui

import android.os.Looper
import android.os.SystemClock
import kotlin.collections.linkedMapOf

internal object GlassSamplerTrace {
    var fixturePauseRequested: Long = 0
    var fixturePauseObserved: Long = 0
    var loopStarts: Long = 0
    var loopStops: Long = 0
    var frameTicks: Long = 0
    var ownerRejects: Long = 0
    var sourceMissing: Long = 0
    var boundsMissing: Long = 0
    var geometryRejects: Long = 0
    var surfaceMissing: Long = 0
    var busySkips: Long = 0
    var requestsStarted: Long = 0
    var valueCallbacks: Long = 0
    var errorCallbacks: Long = 0
    var invalidBitmaps: Long = 0
    var inactiveCallbacks: Long = 0
    var cancelledDeliveries: Long = 0
    var setupErrors: Long = 0
    var postCopyRejects: Long = 0
    var postBlurRejects: Long = 0
    var published: Long = 0
    var presented: Long = 0
    /**
     * Zero means no request is in flight. Ids from `requested` start at 1, so a real id never
     * collides with this idle value.
     */
    var activeRequestId: Long = 0
    var activeRequestedAtNanos: Long = 0
    var lastRequestedAtNanos: Long = 0
    var lastCallbackRequestId: Long = 0
    var lastCallbackAtNanos: Long = 0
    var lastCallbackOutcome: String = ""
    var lastErrorClass: String = ""
    /**
     * Starts at -1 and nothing here writes it, so -1 marks that no result has been recorded yet.
     */
    var lastPixelCopyResult: Long = -1
    var lastSetupErrorAtNanos: Long = 0
    var lastPublishedSequence: Long = 0
    var lastPublishedAtNanos: Long = 0
    var lastPresentedSequence: Long = 0
    var lastPresentedAtNanos: Long = 0

    /**
     * Ids come from the running total. The first call returns 1; a second call before settling
     * returns 2 and overwrites the active id and start time, so only the newest request counts as
     * active.
     */
    fun requested(at: Long): Long {
        requestsStarted += 1L
        activeRequestId = requestsStarted
        activeRequestedAtNanos = at
        lastRequestedAtNanos = at
        return requestsStarted
    }

    /**
     * Stale ids are ignored. If request 1 settles after request 2 began, request 2 stays active.
     */
    fun settled(id: Long): Unit {
        if (activeRequestId != id) return
        activeRequestId = 0L
        activeRequestedAtNanos = 0L
    }

    /**
     * The last-callback fields are written even for a stale id; only a matching id clears the
     * active request.
     */
    fun callback(id: Long, at: Long, outcome: String): Unit {
        lastCallbackRequestId = id
        lastCallbackAtNanos = at
        lastCallbackOutcome = outcome
        settled(id)
    }

    // Counts on the main thread only; other threads hand the increment over to it.
    fun cancelledDelivery(): Unit {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelledDeliveries += 1L
            return
        }
        // A snapshot taken before this posted increment runs will not include it.
        glassMainHandler.post { cancelledDeliveries += 1L }
    }

    /**
     * `linkedMapOf` keeps insertion order, so keys come out as listed. Values are read once here,
     * and later changes do not reach the returned map.
     */
    fun snapshot(): Map<String, Any?> =
        linkedMapOf(
            "observedAtNanos" to SystemClock.elapsedRealtimeNanos(),
            "fixturePauseRequested" to fixturePauseRequested,
            "fixturePauseObserved" to fixturePauseObserved,
            "loopStarts" to loopStarts,
            "loopStops" to loopStops,
            "frameTicks" to frameTicks,
            "ownerRejects" to ownerRejects,
            "sourceMissing" to sourceMissing,
            "boundsMissing" to boundsMissing,
            "geometryRejects" to geometryRejects,
            "surfaceMissing" to surfaceMissing,
            "busySkips" to busySkips,
            "requestsStarted" to requestsStarted,
            "valueCallbacks" to valueCallbacks,
            "errorCallbacks" to errorCallbacks,
            "invalidBitmaps" to invalidBitmaps,
            "inactiveCallbacks" to inactiveCallbacks,
            "cancelledDeliveries" to cancelledDeliveries,
            "setupErrors" to setupErrors,
            "lastSetupErrorAtNanos" to lastSetupErrorAtNanos,
            "postCopyRejects" to postCopyRejects,
            "postBlurRejects" to postBlurRejects,
            "published" to published,
            "presented" to presented,
            "activeRequestId" to activeRequestId,
            "activeRequestedAtNanos" to activeRequestedAtNanos,
            "lastRequestedAtNanos" to lastRequestedAtNanos,
            "lastCallbackRequestId" to lastCallbackRequestId,
            "lastCallbackAtNanos" to lastCallbackAtNanos,
            "lastCallbackOutcome" to lastCallbackOutcome,
            "lastErrorClass" to lastErrorClass,
            "lastPixelCopyResult" to lastPixelCopyResult,
            "lastPublishedSequence" to lastPublishedSequence,
            "lastPublishedAtNanos" to lastPublishedAtNanos,
            "lastPresentedSequence" to lastPresentedSequence,
            "lastPresentedAtNanos" to lastPresentedAtNanos,
        )
}
