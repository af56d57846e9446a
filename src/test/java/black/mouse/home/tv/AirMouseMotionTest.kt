package black.mouse.home.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AirMouseMotionTest {
    private val frame = 16_000_000L

    @Test
    fun turnsAreScaledCarriedAndClamped() {
        val motion = AirMouseMotion()
        assertNull(motion.update(0.0, 0.0, frame))
        // 0.001 rad gives 1.05 px, held back until a whole step of at least 1.5 builds up.
        assertNull(motion.update(0.001, 0.0, 2 * frame))
        assertEquals(2 to 0, motion.update(0.002, 0.0, 3 * frame))
        // Pitching up moves the pointer up; a big turn is clamped to 180.
        assertEquals(180 to -21, motion.update(0.302, 0.02, 4 * frame))
        // Crossing the ±PI seam is a small turn, not a full circle.
        motion.reset()
        motion.update(Math.PI - 0.001, 0.02, 5 * frame)
        assertEquals(2 to 0, motion.update(-Math.PI + 0.001, 0.02, 6 * frame))
    }

    @Test
    fun jumpsAndStaleGapsOnlyRePrime() {
        val motion = AirMouseMotion()
        motion.update(0.0, 0.0, frame)
        assertNull(motion.update(0.5, 0.0, 2 * frame))
        assertNull(motion.update(0.6, 0.0, 2 * frame + 300_000_000L))
        assertEquals(21 to 0, motion.update(0.62, 0.0, 3 * frame + 300_000_000L))
        assertNull(motion.update(Double.NaN, 0.0, 4 * frame))
    }
}
