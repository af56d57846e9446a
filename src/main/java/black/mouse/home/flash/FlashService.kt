/*
 * Keeps at most one FlashRuntime per profile and holds a foreground notification plus a partial
 * wake lock while a transfer runs. Callers bind through LocalBinder, call open for the runtime,
 * then report setTransferActive and progress as the transfer moves. Notification actions return
 * through onStartCommand: pause goes to the runtime, and the active action promotes only if the
 * runtime reports a session. demote undoes the foreground state and resets counters. A static set
 * of live instances lets stopForPrivacy tear every service down.
 */
package black.mouse.home.flash

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.jvm.JvmStatic

/**
 * Owns the Flash WebView lifecycle while a transfer is in progress.
 */
open class FlashService : Service() {

    /**
     * Hands in-process clients this service instance directly.
     */
    private val binder = LocalBinder()

    internal var runtime: FlashRuntime? = null
        private set

    internal var foreground = false
        private set

    /**
     * Held only between promote and demote; the counters below feed the notification's progress
     * bar.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var transferred = 0L
    private var total = 0L
    /**
     * Elapsed-realtime of the last notification refresh; it starts at 0, so the first progress
     * call always refreshes.
     */
    private var lastProgress = 0L

    override fun onBind(intent: Intent): IBinder = binder

    /** Create or reuse the runtime bound to this exact profile. */
    internal fun open(intent: Intent): FlashRuntime {
        val preferences = getSharedPreferences("mouse-home-preferences", MODE_PRIVATE)
        val active = preferences.getString("profile", null)
        val requested = intent.getStringExtra("profileKey")
        // The profile key comes from the intent extra, then the stored profile, then a new guest
        // key. The guest key is saved with a synchronous commit, and check throws if the write
        // fails.
        val key = requested ?: active ?: ("guest-" + UUID.randomUUID()).also {
            check(preferences.edit().putString("profile", it).commit())
        }
        // For example, requested "a" while "b" is stored throws, while a null request simply takes
        // "b".
        if (active != null && key != active) {
            error("Откройте Флэш из текущего Дома.")
        }
        val existing = runtime
        // A disposed runtime or one for another profile is shut down before the replacement is
        // created.
        if (existing != null && !existing.disposed && existing.profileKey == key) return existing
        existing?.shutdown()
        return FlashRuntime(this, key, intent).also { runtime = it }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> runtime?.requestPause()
            ACTION_ACTIVE -> {
                // Only promote while the runtime has an active session.
                val session = runtime
                if (session?.hasActiveSession == true && !foreground) promote()
            }
        }
        // START_NOT_STICKY: without a runtime this start ends at once and the system won't
        // recreate the service.
        if (runtime == null) stopSelf(startId)
        return START_NOT_STICKY
    }

    /** Start ownership when a real transfer exists; otherwise stop now. */
    @SuppressLint("MissingPermission")
    internal fun setTransferActive(active: Boolean): Boolean =
        updateForeground(active)

    private fun updateForeground(active: Boolean): Boolean {
        if (!active) {
            demote()
            stopSelf()
            return false
        }
        // Returns true without restarting when already foreground; with notifications disabled it
        // returns false and starts nothing.
        if (foreground) return true
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false
        return try {
            // A rejected foreground start is reported instead of crashing.
            ContextCompat.startForegroundService(
                this,
                Intent(this, javaClass).setAction(ACTION_ACTIVE)
            )
            // Promotes right away, so the ACTIVE start that follows sees foreground set and does
            // nothing.
            promote()
            true
        } catch (_: RuntimeException) {
            demote()
            stopSelf()
            false
        }
    }

    @SuppressLint("WakelockTimeout", "SpecifyForegroundServiceType")
    private fun promote() {
        if (foreground) return
        val notification = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(notificationId, notification)
        }
        foreground = true
        val power = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mouse:FlashTransfer").apply {
            // The lock is not reference counted, so the single release in demote frees it; the
            // timeout is 6 hours, 21,600,000 ms.
            setReferenceCounted(false)
            acquire(6 * 60 * 60_000L)
        }
    }

    /**
     * Records transfer progress and refreshes the notification at most every
     * 750 ms while in the foreground.
     */
    internal fun progress(done: Long, expected: Long) {
        transferred = done
        total = expected
        if (!foreground) return
        val now = SystemClock.elapsedRealtime()
        // Refreshes are throttled: calls at 1000, 1500 and 1800 ms notify at 1000 and 1800 only.
        if (now - lastProgress < 750L) return
        lastProgress = now
        getSystemService(NotificationManager::class.java).notify(notificationId, notification())
    }

    internal fun runtimeStopped(session: FlashRuntime) {
        // A stale runtime stopping cannot clear a newer one, though the service still demotes and
        // stops.
        if (runtime === session) runtime = null
        demote()
        stopSelf()
    }

    private fun notification(): Notification {
        val open = Intent(this, surfaceActivity)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("profileKey", runtime?.profileKey)
        // Request codes 55 and 56 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes the profileKey extra.
        val contentIntent = PendingIntent.getActivity(
            this,
            55,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val pause = PendingIntent.getService(
            this,
            56,
            Intent(this, javaClass).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, channel)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Флэш · передача файлов")
            .setContentText("Можно пользоваться Домом или выключить экран")
            .setContentIntent(contentIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, "Приостановить", pause).build())
            .apply {
                val max = total
                // For example, 250 of 1000 bytes gives 250, and 1500 of 1000 is clamped to 1000.
                val current = if (max > 0L) {
                    (transferred.coerceIn(0L, max) * 1000L / max).toInt()
                } else {
                    0
                }
                /*
                 * Without a known total the bar is indeterminate; otherwise
                 * progress is clamped to the 0..1000 range.
                 */
                setProgress(1000, current, max == 0L)
            }
            .build()
    }

    /**
     * Safe to call repeatedly: it leaves the foreground only when in it and releases the wake lock
     * only if held.
     */
    private fun demote() {
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        wakeLock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        wakeLock = null
        transferred = 0L
        total = 0L
    }

    override fun onTimeout(startId: Int, fgsType: Int) {
        // The foreground service time limit was reached: shut the runtime down and stop.
        runtime?.shutdown()
        runtime = null
        demote()
        stopSelf(startId)
    }

    override fun onDestroy() {
        runtime?.shutdown()
        runtime = null
        demote()
        // Deregisters so that stopForPrivacy no longer reaches this instance.
        running.remove(this)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION = 655
        private const val CHANNEL = "mouse-flash-transfer"
        private const val ACTION_ACTIVE = "black.mouse.home.flash.ACTIVE"
        private const val ACTION_PAUSE = "black.mouse.home.flash.PAUSE"

        /**
         * Iteration works on a snapshot, so removals by onDestroy during stopForPrivacy don't
         * disturb the loop.
         */
        private val running = CopyOnWriteArraySet<FlashService>()

        /** Stops every running Flash service and shuts down its runtime. */
        @JvmStatic
        fun stopForPrivacy(context: Context) {
            for (service in running) {
                service.runtime?.shutdown()
                service.runtime = null
                service.demote()
                context.stopService(Intent(context, service.javaClass))
            }
        }
    }

    inner class LocalBinder : Binder() {
        val service: FlashService
            get() = this@FlashService
    }

    /**
     * Subclasses may override these; notification taps open surfaceActivity with the current
     * profile key.
     */
    internal open val surface: String
        get() = "files"

    internal open val surfaceActivity: Class<out FlashActivity>
        get() = FlashActivity::class.java

    private val channel: String
        get() = CHANNEL

    private val notificationId: Int
        get() = NOTIFICATION

    override fun onCreate() {
        super.onCreate()
        // Registers itself before anything else so that stopForPrivacy can find it.
        running.add(this)
        val manager = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            channel,
            "Передача файлов Флэш",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Активные передачи между вашими устройствами"
            setShowBadge(false)
        }
        // The channel must exist before notification() builds against it; recreating an existing
        // channel with the same id does not duplicate it.
        manager.createNotificationChannel(channel)
    }
}
