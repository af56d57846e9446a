/*
 * Drives a pointer from device rotation. A rotation-vector sensor, chosen only when a gyroscope
 * exists, feeds onSensorChanged. That method turns each sample into a quaternion, takes the small
 * rotation since the previous sample and maps it to screen axes for the display rotation. It then
 * adds the result to yaw and pitch totals that AirMouseMotion turns into steps for the move
 * callback. Events count only after start registers successfully. stop and recenter clear the
 * saved orientation, the totals and the motion state, so the next sample only re-primes.
 */
package black.mouse.home.tv

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.sqrt

class AirMouseSensor(
    context: Context,
    private val rotation: () -> Int,
    private val move: (Int, Int) -> Unit,
) : SensorEventListener {
    private val manager = context.getSystemService(SensorManager::class.java)
    /**
     * Null when there is no SensorManager or no gyroscope; otherwise the game rotation vector is
     * preferred, with the standard rotation vector as the fallback.
     */
    private val sensor = manager?.takeIf { it.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null }?.let {
        it.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) ?: it.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }
    private val motion = AirMouseMotion()
    private var running = false
    private var previous: FloatArray? = null
    private var displayRotation = 0
    private var cumulativeYaw = 0.0
    private var cumulativePitch = 0.0
    private val quaternion = FloatArray(4)

    val available: Boolean get() = sensor != null

    fun start(): Boolean {
        // Stopping first means every start begins unregistered and recentered.
        stop()
        val current = sensor ?: return false
        // running records whether registration succeeded, and onSensorChanged ignores events while
        // it is false.
        return (manager?.registerListener(this, current, SensorManager.SENSOR_DELAY_GAME) == true)
            .also { running = it }
    }

    fun recenter() {
        motion.reset()
        previous = null
        cumulativeYaw = 0.0
        cumulativePitch = 0.0
    }

    fun stop() {
        running = false
        manager?.unregisterListener(this)
        recenter()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!running) return
        val currentDisplayRotation = rotation()
        // A new display rotation changes the axis mapping, so the totals gathered under the old
        // mapping are discarded.
        if (displayRotation != currentDisplayRotation) {
            recenter()
            displayRotation = currentDisplayRotation
        }
        val vector = event.values
        SensorManager.getQuaternionFromVector(quaternion, vector)
        val priorRotation = previous
        val currentRotation = quaternion.clone()
        previous = currentRotation
        // The first sample only stores a baseline; the zero update primes AirMouseMotion, which
        // returns null while its yaw is unset.
        if (priorRotation == null) {
            motion.update(0.0, 0.0, event.timestamp)
            return
        }
        // Relative rotation from the previous to the current orientation, as an axis-angle vector.
        val (w0, x0, y0, z0) = priorRotation.map(Float::toDouble)
        val (w1, x1, y1, z1) = currentRotation.map(Float::toDouble)
        // q and -q describe the same orientation, so flipping the sign when their dot product is
        // negative measures the shorter path.
        val alignment = if (w0 * w1 + x0 * x1 + y0 * y1 + z0 * z1 < 0) -1.0 else 1.0
        // These three lines form the vector part of conjugate(prior) times current, which equals
        // sin(theta/2) times the rotation axis.
        val axisX = (w0 * x1 - x0 * w1 - y0 * z1 + z0 * y1) * alignment
        val axisY = (w0 * y1 + x0 * z1 - y0 * w1 - z0 * x1) * alignment
        val axisZ = (w0 * z1 - x0 * y1 + y0 * x1 - z0 * w1) * alignment
        val axisLength = sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ)
        if (!axisLength.isFinite()) {
            recenter()
            return
        }
        // A near-zero rotation contributes nothing and avoids dividing by a tiny length.
        val angle = if (axisLength < 1e-9) {
            0.0
        } else {
            // atan2 gives theta/2, so dividing by the length makes axis times angle equal theta
            // times the unit axis; for example, a 0.02 rad turn gives a length of about 0.01,
            // angle = 2 and a delta of 0.02.
            2 * atan2(axisLength, (w0 * w1 + x0 * x1 + y0 * y1 + z0 * z1) * alignment) / axisLength
        }
        val deltaX = axisX * angle
        val deltaY = axisY * angle
        // Map the device axes onto screen axes for the current display rotation.
        val (horizontal, vertical) = when (currentDisplayRotation) {
            1 -> deltaX to deltaY
            2 -> deltaY to -deltaX
            3 -> -deltaX to -deltaY
            else -> -deltaY to deltaX
        }
        cumulativeYaw += horizontal
        cumulativePitch += vertical
        val movement = motion.update(cumulativeYaw, cumulativePitch, event.timestamp)
        if (movement != null) {
            move(movement.first, movement.second)
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
