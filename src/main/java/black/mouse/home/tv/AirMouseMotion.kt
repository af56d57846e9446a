/*
 * Turns a stream of absolute yaw and pitch angles into whole-pixel pointer steps. update compares
 * each sample with the stored previous one, drops large jumps and stale gaps, scales the change
 * and carries the sub-pixel remainder into later calls. reset clears the yaw baseline, so the next
 * sample only re-primes it.
 */
package black.mouse.home.tv

import kotlin.ranges.coerceIn
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt

class AirMouseMotion {
    private var yaw: Double? = null
    private var pitch = 0.0
    private var lastTime = 0L
    private var remainderX = 0.0
    private var remainderY = 0.0

    fun reset() {
        yaw = null
        lastTime = 0L
        remainderX = 0.0
        remainderY = 0.0
    }

    fun update(nextYaw: Double, nextPitch: Double, timestamp: Long): Pair<Int, Int>? {
        if (!nextYaw.isFinite() || !nextPitch.isFinite() || timestamp <= 0L) {
            reset()
            return null
        }
        val previousYaw = yaw
        val deltaTime = timestamp - lastTime
        val deltaYaw = if (previousYaw == null) 0.0 else angle(nextYaw - previousYaw)
        val deltaPitch = angle(nextPitch - pitch)
        yaw = nextYaw
        pitch = nextPitch
        lastTime = timestamp

        // A first sample, a time gap outside 1..250,000,000, or a jump over 0.35 rad on either
        // axis only re-primes the baseline, drops the carried fraction and produces no movement.
        if (previousYaw == null || deltaTime !in 1L..250_000_000L ||
            abs(deltaYaw) > 0.35 || abs(deltaPitch) > 0.35) {
            remainderX = 0.0
            remainderY = 0.0
            return null
        }

        remainderX += deltaYaw * 1_050.0
        remainderY += -deltaPitch * 1_050.0
        // Example: 0.001 rad per sample adds 1.05, which is held back; the next sample brings the
        // total to 2.1, which rounds to 2 and leaves 0.1 carried.
        val x = if (abs(remainderX) >= 1.5) remainderX.roundToInt().coerceIn(-180, 180) else 0
        val y = if (abs(remainderY) >= 1.5) remainderY.roundToInt().coerceIn(-180, 180) else 0
        remainderX -= x
        remainderY -= y
        return if (x != 0 || y != 0) x to y else null
    }

    private fun angle(value: Double): Double {
        // Wraps a difference into -PI..PI, so crossing the ±PI seam counts as a small turn instead
        // of a full circle.
        var angle = value % (2 * PI)
        if (angle > PI) angle -= 2 * PI
        if (angle < -PI) angle += 2 * PI
        return angle
    }
}
