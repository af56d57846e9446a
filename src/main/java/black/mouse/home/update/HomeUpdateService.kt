/*
 * Keeps an update download alive in the foreground. It is started with the download action and the
 * operation token from HomeUpdater.download, shows a notification, and hands the token to
 * HomeUpdater.serviceStart; a stale start stops it again. HomeUpdater calls finishUpdate when the
 * download ends, and a service destroyed mid-download is reported through serviceDestroyed.
 */
package black.mouse.home.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import black.mouse.home.MainActivity

class HomeUpdateService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "Обновления", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Mouse Home")
            .setContentText("Скачивается обновление")
            .setOngoing(true)
            // Tapping it opens the updates panel on the home screen.
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_OPEN_UPDATES, true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE))
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        val token = intent?.takeIf { it.action == ACTION_DOWNLOAD }?.getLongExtra("operation", 0L) ?: 0L
        if (!HomeUpdater.serviceStart(this, token)) stopSelf(startId)
        return START_NOT_STICKY
    }

    fun finishUpdate() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        HomeUpdater.serviceDestroyed(this)
        super.onDestroy()
    }

    private companion object {
        const val ACTION_DOWNLOAD = "black.mouse.home.update.DOWNLOAD"
        const val CHANNEL = "mouse-updates"
        const val NOTIFICATION = 57
    }
}
