/*
 * Snapshots the power settings that can stop background audio: battery-optimization exemption,
 * background restriction, power-save mode and low-power standby.
 */
package black.mouse.home.media

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

data class BackgroundAudioPowerState(
    val optimizationExempt: Boolean,
    val backgroundRestricted: Boolean,
    val powerSave: Boolean,
    val lowPowerStandby: Boolean,
) {
    companion object {
        /**
         * Any exception from the system services makes read return null rather than a partial
         * state. The checks that need Android P or TIRAMISU report false on older versions.
         */
        fun read(context: Context): BackgroundAudioPowerState? = runCatching {
            val power = context.getSystemService(PowerManager::class.java)
            val activity = context.getSystemService(ActivityManager::class.java)
            BackgroundAudioPowerState(
                optimizationExempt = power.isIgnoringBatteryOptimizations(context.packageName),
                backgroundRestricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    activity.isBackgroundRestricted,
                powerSave = power.isPowerSaveMode,
                lowPowerStandby = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    power.isLowPowerStandbyEnabled,
            )
        }.getOrNull()
    }
}
