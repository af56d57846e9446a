/*
 * Recognizes a single-finger downward pull that triggers a page refresh. begin opens a numbered
 * gesture, and resolve must approve that token before progress shows or release can commit. move
 * tracks the drag, and release commits only once the pull reaches the trigger distance. cancel
 * clears the active token, so later calls carrying an older token do nothing.
 */
package black.mouse.home.engine

import kotlin.math.abs
import kotlin.math.max

internal class PagePullRefreshGesture(
    private val touchSlopPx: Float,
    private val triggerDistancePx: Float,
    private val longPressTimeoutMs: Long,
) {
    init {
        require(touchSlopPx.isFinite() && touchSlopPx >= 0f)
        // The trigger must exceed the slop, so any committed pull has also passed the slop.
        require(triggerDistancePx.isFinite() && triggerDistancePx > touchSlopPx)
        require(longPressTimeoutMs > 0L)
    }

    private var sequence = 0L
    private var activeToken: Long? = null
    private var allowed: Boolean? = null
    private var dragging = false
    private var startX = 0f
    private var startY = 0f
    private var lastEventAt = 0L
    private var distancePx = 0f
    private var startedAt = 0L

    /**
     * Reaches 1 at the trigger distance and caps at 1.5; a 300px pull with a 200px trigger reports
     * 1.5.
     */
    val progress: Float
        get() = if (activeToken != null && allowed == true && dragging) {
            (distancePx / triggerDistancePx).coerceIn(0f, 1.5f)
        } else {
            0f
        }

    fun begin(x: Float, y: Float, eventTime: Long): Long {
        cancel()
        val token = sequence + 1L
        sequence = token
        // Bad input still uses up a token, but no gesture becomes active, so resolve for that
        // token is ignored.
        if (!x.isFinite() || !y.isFinite() || eventTime < 0L) return token
        activeToken = token
        startX = x
        startY = y
        startedAt = eventTime
        lastEventAt = eventTime
        return token
    }

    fun resolve(token: Long, allowed: Boolean) {
        if (activeToken != token) return
        if (!allowed) {
            cancel()
            return
        }
        this.allowed = true
    }

    fun move(x: Float, y: Float, eventTime: Long, pointerCount: Int = 1) {
        if (activeToken == null) return
        if (
            pointerCount != 1 ||
            !x.isFinite() ||
            !y.isFinite() ||
            eventTime < lastEventAt
        ) {
            cancel()
            return
        }
        lastEventAt = eventTime
        val deltaX = x - startX
        val deltaY = y - startY
        if (!deltaX.isFinite() || !deltaY.isFinite()) {
            cancel()
            return
        }
        if (!dragging) {
            // Holding still past the long-press timeout before leaving the slop abandons the pull.
            if (eventTime - startedAt >= longPressTimeoutMs) {
                cancel()
                return
            }
            if (max(abs(deltaX), abs(deltaY)) <= touchSlopPx) return
            // The pull must be clearly downward rather than sideways.
            if (deltaY <= abs(deltaX) * 1.5f) {
                cancel()
                return
            }
            dragging = true
        }
        // Once dragging, moving above the start point or drifting sideways past the slop cancels.
        // With slop 10, deltaX 20 and deltaY 25 cancels, since 25 ≤ 30.
        if (deltaY < 0f || (abs(deltaX) > touchSlopPx && deltaY <= abs(deltaX) * 1.5f)) {
            cancel()
            return
        }
        distancePx = deltaY
    }

    fun release(x: Float, y: Float, eventTime: Long): Boolean {
        // The final position is applied first, so a release that breaks the rules cancels instead
        // of committing.
        move(x, y, eventTime)
        val committed = activeToken != null && allowed == true && dragging && distancePx >= triggerDistancePx
        cancel()
        return committed
    }

    fun cancel() {
        activeToken = null
        allowed = null
        dragging = false
        distancePx = 0f
    }
}
