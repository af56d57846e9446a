/*
 * Tracks a surface that shrinks while the soft keyboard (IME) is up, and detects when it returns
 * to full size. observe records the full root size, the smallest reduced height and the largest
 * IME bottom, and any invalid geometry or root-size change clears all of it. takeRestored reserves
 * one plan per restoration. commitRestored accepts only that reserved instance, then resets.
 */
package black.mouse.home.engine

internal class ImeSurfaceRecoveryGate {
    private var fullWidth = 0
    private var fullHeight = 0
    private var reducedHeight = 0
    private var imeBottom = 0
    private var reservedPlan: ImeSurfaceRecoveryPlan? = null

    val isArmed: Boolean get() = reducedHeight > 0

    fun reset() {
        fullWidth = 0
        fullHeight = 0
        reducedHeight = 0
        imeBottom = 0
        reservedPlan = null
    }

    // Returns true when a previously reserved plan was dropped by this observation.
    fun observe(
        width: Int,
        height: Int,
        rootWidth: Int,
        rootHeight: Int,
        bottom: Int,
    ): Boolean {
        val pending = reservedPlan
        // Width must match the root and height must fit inside it; otherwise all state is dropped
        // and a pending plan counts as dropped.
        if (rootWidth <= 0 || rootHeight <= 0 || width != rootWidth || height <= 0 || height > rootHeight) {
            reset()
            return pending != null
        }
        if (fullWidth != 0 && (rootWidth != fullWidth || rootHeight != fullHeight)) reset()
        fullWidth = rootWidth
        fullHeight = rootHeight
        if (height < rootHeight) {
            // Keeps the smallest height seen: shrinking 2400 to 1400 and then to 1200 stores 1200.
            // Any shrink discards a reserved plan.
            reducedHeight = if (reducedHeight == 0) height else minOf(reducedHeight, height)
            reservedPlan = null
        }
        if (isArmed) imeBottom = maxOf(imeBottom, bottom)
        // This is an identity check, true only if this call discarded the plan held on entry.
        return pending != null && reservedPlan !== pending
    }

    fun takeRestored(
        visible: Boolean,
        bottom: Int,
        width: Int,
        height: Int,
        rootWidth: Int,
        rootHeight: Int,
        eligible: Boolean,
    ): ImeSurfaceRecoveryPlan? {
        observe(width, height, rootWidth, rootHeight, bottom)
        if (!isRestored(visible, bottom, width, height, rootWidth, rootHeight, eligible)) return null
        // Repeat calls return the same reserved instance, which commitRestored checks by identity.
        return reservedPlan ?: ImeSurfaceRecoveryPlan(
            width = fullWidth,
            reducedHeight = reducedHeight,
            restoredHeight = fullHeight,
            imeBottom = imeBottom,
        ).also { reservedPlan = it }
    }

    fun commitRestored(
        plan: ImeSurfaceRecoveryPlan,
        visible: Boolean,
        bottom: Int,
        width: Int,
        height: Int,
        rootWidth: Int,
        rootHeight: Int,
        eligible: Boolean,
    ): Boolean {
        observe(width, height, rootWidth, rootHeight, bottom)
        // A plan that was never reserved, or was replaced since, is rejected without resetting.
        if (reservedPlan !== plan || !isRestored(visible, bottom, width, height, rootWidth, rootHeight, eligible)) return false
        reset()
        return true
    }

    private fun isRestored(
        visible: Boolean,
        bottom: Int,
        width: Int,
        height: Int,
        rootWidth: Int,
        rootHeight: Int,
        eligible: Boolean,
    ): Boolean {
        return !visible && bottom == 0 && width == fullWidth && height == fullHeight && rootWidth == fullWidth && rootHeight == fullHeight && isArmed && eligible
    }
}
