/*
 * Keeps web media playing while the home screen is in the background: a foreground media service
 * with a notification and a platform media session for the source HomeMediaController has chosen.
 * requestPlay takes audio focus before the page is told to play; synchronize mirrors the
 * controller's snapshot into the notification and ends the service, after a short grace, once
 * nothing is playing; release lets go when the controller is disposed. Audio focus changes and the
 * notification's buttons go back to the controller that owns the service.
 */
package black.mouse.home.media

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import org.mozilla.geckoview.MediaSession.Feature

/**
 * Keeps one owner controller, one running instance and one audio focus request in the companion,
 * shared by every service instance. requestPlay records the owner, takes focus, starts the service
 * and only then calls play. onCreate publishes the instance in running, and onStartCommand
 * promotes it to the foreground with the owner's snapshot. synchronize either repaints through
 * running.show or, when no instance exists and the snapshot is playing, starts one. An empty
 * snapshot stops the service at once or after EMPTY_GRACE_MS, and every button press funnels into
 * command for whichever controller owns the service.
 */
class MediaPlaybackService : Service() {
    private var session: MediaSession? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published so synchronize can repaint and stop can end this instance without binding;
        // onDestroy clears it only while it still points here.
        running = this
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, text("Воспроизведение", "Playback"), NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) },
        )
        // Transport controls from the session take the same path as the notification buttons, so a
        // play from the lock screen also takes audio focus first.
        session = MediaSession(this, "MouseHome").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = command(ACTION_PLAY)
                override fun onPause() = command(ACTION_PAUSE)
                override fun onSkipToNext() = command(ACTION_NEXT)
                override fun onSkipToPrevious() = command(ACTION_PREVIOUS)
                override fun onStop() = command(ACTION_STOP)
                // Seeking skips command because the action strings carry no position.
                override fun onSeekTo(position: Long) { owner?.seek(position) }
            })
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A foreground start must promote at once, even when it only brings a button press.
        show(owner?.snapshot())
        // Runs after the promotion; a start with no action, as from requestPlay or synchronize,
        // only shows the notification.
        intent?.action?.let(::command)
        // The system does not recreate the service with a null intent after killing the process,
        // and a recreated service would find no owner to serve anyway.
        return START_NOT_STICKY
    }

    /**
     * With no owner every action is dropped, and unknown actions are ignored.
     */
    private fun command(action: String) {
        val controller = owner ?: return
        when (action) {
            // Play goes through requestPlay, so a notification press retakes audio focus; the
            // source id is null here.
            ACTION_PLAY -> requestPlay(this, controller, null)
            ACTION_PAUSE -> controller.pause()
            ACTION_NEXT -> controller.next(previous = false)
            ACTION_PREVIOUS -> controller.next(previous = true)
            ACTION_STOP -> controller.stop()
        }
    }

    @SuppressLint("MissingPermission")
    private fun show(snapshot: HomeMediaController.Snapshot?) {
        // After onDestroy has released the session, nothing is shown.
        val media = session ?: return
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(snapshot?.title ?: "Mouse")
            .setContentText(snapshot?.let { if (it.privateMode) "" else it.sourceHost }.orEmpty())
            .setOngoing(snapshot?.playing == true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setStyle(Notification.MediaStyle().setMediaSession(media.sessionToken))
        if (snapshot != null) {
            // A fixed request code with FLAG_UPDATE_CURRENT means each repaint replaces the extras
            // of a single pending intent, so a tap opens the latest owner and source.
            builder.setContentIntent(PendingIntent.getActivity(this, 61,
                MediaSourceRoute.intent(this, snapshot.ownerId, snapshot.sourceId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Previous and next buttons follow the page's feature bits, and play or pause is
            // always present. For example, features holding only NEXT_TRACK give two buttons:
            // pause (or play), then next.
            if (snapshot.features and Feature.PREVIOUS_TRACK != 0L) builder.addAction(action(android.R.drawable.ic_media_previous, text("Назад", "Previous"), ACTION_PREVIOUS))
            builder.addAction(if (snapshot.playing) action(android.R.drawable.ic_media_pause, text("Пауза", "Pause"), ACTION_PAUSE)
                else action(android.R.drawable.ic_media_play, text("Играть", "Play"), ACTION_PLAY))
            if (snapshot.features and Feature.NEXT_TRACK != 0L) builder.addAction(action(android.R.drawable.ic_media_next, text("Вперёд", "Next"), ACTION_NEXT))
            media.setMetadata(MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, snapshot.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, snapshot.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, snapshot.album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, snapshot.duration ?: -1L)
                .build())
            media.setPlaybackState(PlaybackState.Builder()
                .setState(if (snapshot.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, snapshot.position, snapshot.rate)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP or
                    (if (snapshot.features and Feature.SEEK_TO != 0L) PlaybackState.ACTION_SEEK_TO else 0L) or
                    (if (snapshot.features and Feature.NEXT_TRACK != 0L) PlaybackState.ACTION_SKIP_TO_NEXT else 0L) or
                    (if (snapshot.features and Feature.PREVIOUS_TRACK != 0L) PlaybackState.ACTION_SKIP_TO_PREVIOUS else 0L))
                .build())
        }
        // From Android Q the media playback type is passed explicitly; older versions only have
        // the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION, builder.build())
        }
    }

    /**
     * Labels come from the owner's translator, and without an owner the Russian text is used. The
     * channel name is fixed by the first onCreate call.
     */
    private fun text(ru: String, en: String) = owner?.text?.invoke(ru, en) ?: ru

    /**
     * Each pending intent differs by action, so the buttons never overwrite one another's intent.
     */
    private fun action(icon: Int, title: String, action: String) = Notification.Action.Builder(Icon.createWithResource(this, icon), title,
        PendingIntent.getService(this, action.hashCode(), Intent(this, javaClass).setAction(action), PendingIntent.FLAG_IMMUTABLE)).build()

    override fun onDestroy() {
        // A newer instance may already have replaced running, so only this instance's own entry is
        // cleared.
        if (running === this) running = null
        session?.release()
        session = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "mouse-media"
        private const val NOTIFICATION = 62
        private const val ACTION_PLAY = "black.mouse.home.media.PLAY"
        private const val ACTION_PAUSE = "black.mouse.home.media.PAUSE"
        private const val ACTION_NEXT = "black.mouse.home.media.NEXT"
        private const val ACTION_PREVIOUS = "black.mouse.home.media.PREVIOUS"
        private const val ACTION_STOP = "black.mouse.home.media.STOP"
        /** A selection that disappears is kept this long, so a track change does not drop the service. */
        private const val EMPTY_GRACE_MS = 5_000L

        private val main = Handler(Looper.getMainLooper())
        /**
         * The controller whose snapshot is shown and that receives focus changes and button
         * presses. requestPlay and synchronize set it; only release clears it.
         */
        private var owner: HomeMediaController? = null
        private var running: MediaPlaybackService? = null
        /**
         * Built once and reused, so repeated requestPlay calls ask for the same request and
         * release can abandon it.
         */
        private var focus: AudioFocusRequest? = null
        /**
         * Checks again at expiry: if the owner has a selection by then, the service stays.
         */
        private val stopWhenEmpty = Runnable { if (owner?.snapshot() == null) stop() }

        /**
         * Transient losses, ducking included, pass true and a permanent loss passes false; other
         * changes are ignored.
         */
        private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
            val controller = owner ?: return@OnAudioFocusChangeListener
            when (change) {
                AudioManager.AUDIOFOCUS_GAIN -> controller.focusGained()
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> controller.focusLost(true)
                AudioManager.AUDIOFOCUS_LOSS -> controller.focusLost(false)
            }
        }

        /** Takes audio focus and the foreground for controller, then lets its page play. */
        fun requestPlay(context: Context, controller: HomeMediaController, sourceId: String?) {
            owner = controller
            val audio = context.getSystemService(AudioManager::class.java)
            val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(focusListener, main)
                .build().also { focus = it }
            // When focus is denied, owner stays set, but nothing is started and play is never
            // called.
            if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return
            try {
                // This call can throw when the platform refuses a foreground start from the
                // background; the controller is told and play is skipped.
                ContextCompat.startForegroundService(context, Intent(context, MediaPlaybackService::class.java))
            } catch (_: RuntimeException) {
                controller.serviceUnavailable()
                return
            }
            controller.play(sourceId)
        }

        /** Mirrors controller's choice into the notification, or ends the service when there is none. */
        fun synchronize(context: Context, controller: HomeMediaController, allowEmptyGrace: Boolean) {
            // A second controller cannot take over an owned service. With no owner, the first
            // caller that has a selection becomes the owner.
            if (owner != null && owner !== controller) return
            // Any pending grace stop is cancelled first, so a selection that returns in time keeps
            // the service.
            main.removeCallbacks(stopWhenEmpty)
            val snapshot = controller.snapshot()
            if (snapshot == null) {
                // For example, if a track change empties the selection at 0 s and restores it at 2
                // s, the service keeps running; if the selection is still empty at 5 s, the
                // service stops.
                if (allowEmptyGrace) main.postDelayed(stopWhenEmpty, EMPTY_GRACE_MS) else stop()
                return
            }
            owner = controller
            val service = running
            // A paused selection with no running service starts nothing; only playback brings the
            // service up.
            if (service != null) service.show(snapshot) else if (snapshot.playing) {
                try {
                    ContextCompat.startForegroundService(context, Intent(context, MediaPlaybackService::class.java))
                } catch (_: RuntimeException) {
                    controller.serviceUnavailable()
                }
            }
        }

        fun release(context: Context, controller: HomeMediaController) {
            // A release from any controller other than the owner is ignored.
            if (owner !== controller) return
            stop()
            // Focus is abandoned after stopping, and the request is dropped, so the next
            // requestPlay builds a new one.
            focus?.let { context.getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
            focus = null
            owner = null
        }

        /**
         * Leaves owner and focus in place; the instance clears running itself in onDestroy.
         */
        private fun stop() {
            main.removeCallbacks(stopWhenEmpty)
            running?.let {
                it.stopForeground(STOP_FOREGROUND_REMOVE)
                it.stopSelf()
            }
        }
    }
}
