/*
 * Keeps one Entry per attached GeckoSession, fed by the MediaSession delegate that attach
 * installs, and reduces all entries to one chosen source for display and control. Each delegate
 * callback updates that entry's playback, feature, metadata or position state, adjusts how the
 * session retains its media, and then calls publish. publish rebuilds nowPlaying from snapshot and
 * synchronizes MediaPlaybackService. Commands carry a sourceId and are resolved through entry(),
 * which rejects entries that are not controllable or whose session is closed. Two main-thread
 * timers per entry limit how long a requested resume and a passive handoff keep media retained.
 */
package black.mouse.home.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

/**
 * Tracks the media sessions of Home-created web windows, retains
 * GeckoSession visibility for active and system-paused media, and exposes
 * source-scoped playback commands.
 */
class HomeMediaController(context: Context) {
    /**
     * UI-facing view of the chosen source, built only by publish from a Snapshot; the can* flags
     * are single bits tested from the feature mask.
     */
    data class NowPlaying(
        val sourceId: String,
        val windowId: String,
        val privateMode: Boolean,
        val title: String, val artist: String,
        val sourceTitle: String, val sourceHost: String,
        val playing: Boolean, val interrupted: Boolean,
        val transitioning: Boolean,
        val canPlay: Boolean, val canPause: Boolean,
        val canSeek: Boolean, val canPrevious: Boolean,
        val canNext: Boolean, val durationMs: Long?,
        val positionMs: Long, val playbackRate: Float,
        val positionUpdatedAtMs: Long
    )

    /**
     * Compose-observable and written only by publish and dispose; it is null when snapshot finds
     * no eligible entry or the controller is disposed.
     */
    var nowPlaying by mutableStateOf<NowPlaying?>(null)
        private set
    /**
     * Invoked by serviceUnavailable at most once per 30 seconds and cleared by dispose.
     */
    var onNotice: (() -> Unit)? = null
    /** The app's text in its chosen language, for the playback notification. */
    var text: (String, String) -> String = { ru, _ -> ru }

    /**
     * Raw state of the chosen entry as returned by snapshot; features is a MediaSession.Feature
     * bit mask, and duration, position and positionTime are in milliseconds.
     */
    data class Snapshot(
        val ownerId: String,
        val sourceId: String, val windowId: String,
        val sourceTitle: String, val sourceHost: String,
        val playing: Boolean, val interrupted: Boolean,
        val handoff: Boolean, val privateMode: Boolean,
        val title: String, val artist: String, val album: String,
        val features: Long, val duration: Long?,
        val position: Long, val rate: Float,
        val positionTime: Long
    )

    /**
     * Returned by source() so a caller can reach the window and GeckoSession behind a sourceId.
     */
    data class Source(val windowId: String, val session: GeckoSession)

    /**
     * Per-session record created by attach; it lives in entries until detach or dispose, and every
     * delegate callback and timer checks that it is still the mapped entry.
     */
    private class Entry(
        val session: GeckoSession,
        val windowId: String,
        val privateMode: Boolean,
        var source: MediaSourceIdentity
    ) {
        /**
         * Random on each attach, so a sourceId held from an earlier attach of the same session
         * matches nothing, and commands sent with it are ignored.
         */
        val sourceId = UUID.randomUUID().toString()
        val state = MediaPlaybackState()
        /**
         * Starts from INITIAL_GECKO_FEATURES, so play, pause and seek are offered before Gecko
         * reports any features.
         */
        val featureState = MediaFeatureState(INITIAL_GECKO_FEATURES)
        /**
         * Set only in onActivated and cleared by releaseInactiveMedia, so every media call below
         * is a null-safe no-op while the entry is inactive.
         */
        var media: MediaSession? = null
        var title = ""
        var artist = ""
        var album = ""
        var duration: Long? = null
        var position = 0L
        var rate = 1f
        /**
         * Monotonic time of the last position report, paired with position and rate; it is
         * refreshed only by onPositionState.
         */
        var positionTime = SystemClock.elapsedRealtime()
        val handoff = MediaHandoffState()
        var resumeExpiry: Runnable? = null
        var handoffExpiry: Runnable? = null

        /**
         * Feature bit mask taken from featureState, which onFeatures updates through report.
         */
        val features get() = featureState.value

        fun retainingHandoff() =
            handoff.retained(SystemClock.elapsedRealtime())

        /**
         * Only sessions that are MediaGeckoSession get the hint: the first argument is whether
         * media is playing, the second whether it should be kept while interrupted, resuming or
         * inside a handoff window.
         */
        fun updateVisibility() {
            (session as? MediaGeckoSession)?.retainMedia(
                state.playing,
                state.interrupted || state.resuming
                    || retainingHandoff()
            )
        }
    }

    /**
     * The application context is kept so the controller does not hold an Activity that started it.
     */
    private val context = context.applicationContext
    /**
     * Main-looper handler that runs the resume and handoff expiry timers, so they run on the same
     * thread as the Gecko delegate callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Random per controller and copied into every Snapshot.
     */
    internal val ownerId = UUID.randomUUID().toString()
    /**
     * Insertion-ordered, so lastOrNull in snapshot prefers the most recently attached session
     * among equal candidates.
     */
    private val entries = linkedMapOf<GeckoSession, Entry>()
    private var selected: Entry? = null
    internal var foreground = false
        private set
    private var disposed = false
    /**
     * Starting at -30 000 makes the first serviceUnavailable call notify at once: elapsedRealtime
     * is never negative, so now minus -30 000 is at least 30 000.
     */
    private var lastNoticeAt = -30_000L

    /**
     * Picks the entry to show and stores it in selected as a side effect, by this priority:
     * playing, then interrupted or resuming, then still in a handoff window, with the current
     * selection tried first at each level; a merely controllable entry is kept only if it is
     * already selected. For example, if A is selected but paused and B is playing, B becomes
     * selected.
     */
    internal fun snapshot(): Snapshot? {
        selected = selected?.takeIf {
            it.state.playing
        } ?: entries.values.lastOrNull {
            it.state.playing
        } ?: selected?.takeIf {
            it.state.interrupted || it.state.resuming
        } ?: entries.values.lastOrNull {
            it.state.interrupted || it.state.resuming
        } ?: selected?.takeIf {
            it.retainingHandoff()
        } ?: entries.values.lastOrNull {
            it.retainingHandoff()
        } ?: selected?.takeIf { it.state.controllable }
        // selected is reassigned even when disposed, but a disposed controller never returns a
        // snapshot.
        val entry = selected ?: return null
        if (disposed) return null
        val handoff = entry.retainingHandoff()
        return Snapshot(
            ownerId,
            entry.sourceId, entry.windowId,
            entry.source.title, entry.source.host,
            entry.state.playing,
            entry.state.interrupted || entry.state.resuming,
            handoff, entry.privateMode,
            if (entry.privateMode) "Mouse · Инкогнито"
            else entry.title.ifBlank { entry.source.title },
            if (entry.privateMode) "" else entry.artist,
            if (entry.privateMode) "" else entry.album,
            if (handoff) {
                // During a handoff only pause and stop are advertised, whatever features the page
                // reported.
                MediaSession.Feature.PAUSE or MediaSession.Feature.STOP
            } else entry.features,
            entry.duration, entry.position,
            entry.rate, entry.positionTime
        )
    }

    /**
     * Hiding the UI marks every session inactive, but nothing here marks them active again when it
     * becomes visible; becoming visible only republishes.
     */
    fun onForegroundChanged(visible: Boolean) {
        if (disposed) return
        foreground = visible
        if (!visible) for (session in entries.keys) {
            session.setActive(false)
        }
        if (visible) publish()
    }

    fun attach(
        session: GeckoSession,
        windowId: String,
        privateMode: Boolean,
        pageTitle: String,
        pageUrl: String
    ) {
        // A second attach for the same session, or any attach after dispose, is ignored, so the
        // first delegate and sourceId stay in place.
        if (disposed || entries.containsKey(session)) return
        val entry = Entry(
            session,
            windowId,
            privateMode,
            mediaSourceIdentity(privateMode, pageTitle, pageUrl)
        )
        entries[session] = entry
        session.setMediaSessionDelegate(object :
            MediaSession.Delegate {
            override fun onActivated(
                geckoSession: GeckoSession,
                media: MediaSession
            ) {
                // Unlike attachOwns, this check does not require an active state or a known
                // MediaSession, because this callback is what supplies both.
                if (disposed) return
                entries[geckoSession]
                    ?.takeIf { it === entry } ?: return
                entry.media = media
                entry.state.activated()
            }

            override fun onDeactivated(
                geckoSession: GeckoSession,
                media: MediaSession
            ) {
                // From here on, a callback counts only if it comes from the MediaSession recorded
                // at activation while the entry is active, so events from a replaced session or
                // before activation are dropped.
                if (!attachOwns(entry, geckoSession, media)) return
                // The handoff window has to start before state.deactivated so that begin still
                // sees whether the entry was playing.
                retainPassiveHandoff(entry)
                cancelResumeExpiry(entry)
                entry.state.deactivated()
                entry.updateVisibility()
                // While the handoff window holds, media and metadata are kept so the display can
                // still show the track; the handoff expiry timer releases them later.
                if (!entry.retainingHandoff()) {
                    releaseInactiveMedia(entry)
                }
                publish()
            }

            override fun onMetadata(
                geckoSession: GeckoSession,
                media: MediaSession,
                meta: MediaSession.Metadata
            ) {
                if (!attachOwns(entry, geckoSession, media)) return
                // Private entries never store metadata, which keeps snapshot's blank artist and
                // album rule true here as well.
                if (!entry.privateMode) {
                    entry.title = mediaText(meta.title)
                    entry.artist = mediaText(meta.artist)
                    entry.album = mediaText(meta.album)
                }
                publish()
            }

            override fun onFeatures(
                geckoSession: GeckoSession,
                media: MediaSession,
                features: Long
            ) {
                // Uses the same weaker check as onActivated, so features a page reports before
                // activation still update featureState.
                if (disposed) return
                entries[geckoSession]
                    ?.takeIf { it === entry } ?: return
                entry.featureState.report(features)
                publish()
            }

            // Playing ends any pending resume timer or handoff and makes this entry the selected
            // one, so snapshot shows it first.
            override fun onPlay(
                geckoSession: GeckoSession,
                media: MediaSession
            ) {
                if (!attachOwns(entry, geckoSession, media)) return
                cancelResumeExpiry(entry)
                cancelHandoff(entry)
                entry.state.played()
                entry.updateVisibility()
                selected = entry
                publish()
            }

            override fun onPause(
                geckoSession: GeckoSession,
                media: MediaSession
            ) {
                if (!attachOwns(entry, geckoSession, media)) return
                // Pausing from the page, not from a command here, may start a handoff window so
                // that retention and the display do not drop at once.
                retainPassiveHandoff(entry)
                entry.state.paused()
                entry.updateVisibility()
                publish()
            }

            override fun onStop(
                geckoSession: GeckoSession,
                media: MediaSession
            ) {
                if (!attachOwns(entry, geckoSession, media)) return
                retainPassiveHandoff(entry)
                cancelResumeExpiry(entry)
                entry.state.stopped()
                entry.updateVisibility()
                publish()
            }

            override fun onPositionState(
                geckoSession: GeckoSession,
                media: MediaSession,
                position: MediaSession.PositionState
            ) {
                if (!attachOwns(entry, geckoSession, media)) return
                entry.duration = mediaMillis(position.duration)
                entry.position =
                    mediaMillis(position.position) ?: 0L
                // The rate is accepted only if it is finite and between 0 and 16, otherwise it
                // becomes 1. For example, NaN or 20.0 give 1f, and 1.5 gives 1.5f.
                entry.rate = position.playbackRate
                    .takeIf { it.isFinite() && it in 0.0..16.0 }
                    ?.toFloat() ?: 1f
                entry.positionTime =
                    SystemClock.elapsedRealtime()
                publish()
            }
        })
    }

    /**
     * Guard shared by the delegate callbacks: not disposed, still the mapped entry, same
     * MediaSession object and currently active.
     */
    private fun attachOwns(
        entry: Entry,
        geckoSession: GeckoSession,
        media: MediaSession
    ): Boolean = !disposed &&
        entries[geckoSession] === entry &&
        entry.media === media && entry.state.active

    /**
     * Called when a page's title or URL changes; it publishes only if the derived identity really
     * differs, so repeated calls with the same page cost nothing.
     */
    fun updateSource(
        session: GeckoSession,
        pageTitle: String,
        pageUrl: String
    ) {
        val entry = entries[session] ?: return
        val source = mediaSourceIdentity(
            entry.privateMode, pageTitle, pageUrl
        )
        if (entry.source != source) {
            entry.source = source
            publish()
        }
    }

    /**
     * With a null sourceId the current selection is used. The entry must be controllable, or in a
     * handoff window when allowHandoff is set, and its session must still be open.
     */
    private fun entry(
        sourceId: String?,
        allowHandoff: Boolean = false
    ): Entry? {
        if (disposed) return null
        return (if (sourceId != null) {
            entries.values.find { it.sourceId == sourceId }
        } else selected)
            ?.takeIf {
                it.state.controllable ||
                    (allowHandoff && it.retainingHandoff())
            }
            ?.takeIf { it.session.isOpen }
    }

    /**
     * Allows handoff entries, so a source can still be reached while it is only transitioning.
     */
    internal fun source(sourceId: String): Source? =
        entry(sourceId, allowHandoff = true)
            ?.let { Source(it.windowId, it.session) }

    internal fun canPlay(sourceId: String): Boolean =
        entry(sourceId)?.let {
            it.features and
                MediaSession.Feature.PLAY != 0L
        } == true

    /**
     * Any active-looking state, including a handoff, toggles to pause. Play is not called directly
     * here but handed to MediaPlaybackService.requestPlay.
     */
    fun togglePlayback(sourceId: String) {
        val entry =
            entry(sourceId, allowHandoff = true) ?: return
        if (entry.state.playing || entry.state.interrupted ||
            entry.state.resuming || entry.retainingHandoff()
        ) pause(sourceId) else
            MediaPlaybackService.requestPlay(
                context,
                this,
                sourceId
            )
    }

    fun seekTo(sourceId: String, positionMs: Long) =
        seek(positionMs, sourceId)

    fun previousTrack(sourceId: String) =
        next(previous = true, sourceId)

    fun nextTrack(sourceId: String) =
        next(previous = false, sourceId)

    /**
     * Unlike pause, this also clears the selection and publishes with allowEmptyGrace false, the
     * value every path that removes a source uses.
     */
    fun stopPlayback(sourceId: String) {
        val entry =
            entry(sourceId, allowHandoff = true) ?: return
        cancelResumeExpiry(entry)
        cancelHandoff(entry)
        entry.state.stopped()
        entry.media?.pause()
        entry.media?.notifySystemAudioFocusChange(2)
        releaseInactiveMedia(entry)
        entry.updateVisibility()
        if (selected === entry) selected = null
        publish(allowEmptyGrace = false)
    }

    fun detach(session: GeckoSession) {
        // Removing the entry first makes the timers' entries[...] === entry checks fail, so any
        // callback still queued does nothing.
        val entry = entries.remove(session) ?: return
        cancelResumeExpiry(entry)
        cancelHandoff(entry)
        entry.state.deactivated()
        entry.updateVisibility()
        releaseInactiveMedia(entry)
        session.setMediaSessionDelegate(null)
        if (selected === entry) selected = null
        publish(allowEmptyGrace = false)
    }

    /**
     * Requires the PLAY bit. The focus-resume flag is consumed first, then requestedPlay marks the
     * request, and prepareResume gives the page 5 seconds to confirm through onPlay before
     * resumeExpired runs.
     */
    internal fun play(sourceId: String? = null) {
        val entry = entry(sourceId)?.takeIf {
            it.features and MediaSession.Feature.PLAY != 0L
        } ?: return
        selected = entry
        cancelHandoff(entry)
        entry.state.takeFocusResume()
        entry.state.requestedPlay()
        prepareResume(entry)
        // Focus is signalled with the same code focusGained uses, before play is sent to the page.
        entry.media?.notifySystemAudioFocusChange(0)
        entry.media?.play()
        publish()
    }

    internal fun pause(sourceId: String? = null) {
        // The true argument is allowHandoff, so a handoff entry can also be paused.
        val entry = entry(sourceId, true) ?: return
        cancelResumeExpiry(entry)
        cancelHandoff(entry)
        entry.state.userPaused()
        entry.media?.pause()
        releaseInactiveMedia(entry)
        entry.updateVisibility()
        publish()
    }

    /**
     * Iterates over a copy so that the map is not walked while the callbacks run; it also catches
     * entries that are only in an armed handoff.
     */
    internal fun pauseAll() {
        entries.values.toList().forEach { entry ->
            if (entry.state.controllable ||
                entry.handoff.armed
            ) {
                cancelResumeExpiry(entry)
                cancelHandoff(entry)
                entry.state.userPaused()
                entry.media?.pause()
                releaseInactiveMedia(entry)
                entry.updateVisibility()
            }
        }
        publish()
    }

    internal fun stop() {
        // Iterating entries directly is fine here because nothing in the loop adds or removes
        // entries.
        for (entry in entries.values) {
            cancelResumeExpiry(entry)
            cancelHandoff(entry)
            entry.state.stopped()
            entry.media?.pause()
            entry.media?.notifySystemAudioFocusChange(2)
            releaseInactiveMedia(entry)
            entry.updateVisibility()
        }
        selected = null
        publish(allowEmptyGrace = false)
    }

    /**
     * The target is clamped to 0..duration and sent in seconds. For example, -500 becomes 0; 90
     * 000 with a 60 000 duration becomes 60 000, sent as 60.0.
     */
    internal fun seek(position: Long, sourceId: String? = null) {
        val entry = entry(sourceId)?.takeIf {
            it.features and MediaSession.Feature.SEEK_TO != 0L
        } ?: return
        val target = position
            .coerceAtLeast(0L)
            .let { requested ->
                entry.duration?.let {
                    requested.coerceAtMost(it)
                } ?: requested
            }
        entry.media?.seekTo(target / 1000.0, false)
    }

    /**
     * The direction's feature bit must be set, otherwise the call is dropped without a signal.
     */
    internal fun next(previous: Boolean, sourceId: String? = null) {
        val entry = entry(sourceId) ?: return
        val feature = if (previous)
            MediaSession.Feature.PREVIOUS_TRACK
        else
            MediaSession.Feature.NEXT_TRACK
        if (entry.features and feature == 0L) return
        if (previous) entry.media?.previousTrack() else
            entry.media?.nextTrack()
    }

    /**
     * canResume picks the focus code passed to the page, 1 if play can resume and 2 if not, the
     * same 2 that stop and stopPlayback send.
     */
    internal fun focusLost(canResume: Boolean) {
        entries.values.toList().forEach { entry ->
            if (entry.state.playing ||
                entry.state.interrupted ||
                entry.state.resuming ||
                entry.handoff.armed
            ) {
                cancelResumeExpiry(entry)
                cancelHandoff(entry)
                entry.state.focusLost(canResume)
                entry.media?.notifySystemAudioFocusChange(
                    if (canResume) 1 else 2
                )
                releaseInactiveMedia(entry)
                entry.updateVisibility()
            }
        }
        publish()
    }

    internal fun focusGained() {
        entries.values.toList().forEach { entry ->
            if (entry.state.takeFocusResume()) {
                prepareResume(entry)
                entry.media?.notifySystemAudioFocusChange(0)
            }
        }
        publish()
    }

    /**
     * Any earlier timer is cancelled first, so at most one resume expiry is pending per entry.
     * When it fires it acts only if the entry is still mapped and still resuming.
     */
    private fun prepareResume(entry: Entry) {
        cancelResumeExpiry(entry)
        entry.updateVisibility()
        val expiry = Runnable {
            entry.resumeExpiry = null
            if (!disposed &&
                entries[entry.session] === entry &&
                entry.state.resuming
            ) {
                entry.state.resumeExpired()
                entry.updateVisibility()
                publish()
            }
        }
        entry.resumeExpiry = expiry
        handler.postDelayed(expiry, 5_000L)
    }

    /**
     * begin returning false means no window opened, so no timer is posted.
     */
    private fun retainPassiveHandoff(entry: Entry) {
        if (!entry.handoff.begin(
                entry.state.playing,
                SystemClock.elapsedRealtime()
            )
        ) return
        val expiry = object : Runnable {
            override fun run() {
                // A timer that has been replaced or cancelled recognizes it is no longer
                // entry.handoffExpiry and exits, so only the newest timer acts.
                if (entry.handoffExpiry !== this ||
                    disposed ||
                    entries[entry.session] !== entry
                ) return
                val remaining = entry.handoff.remainingMs(
                    SystemClock.elapsedRealtime()
                )
                // If the window was extended meanwhile, the same runnable is posted again for the
                // time left instead of releasing early.
                if (remaining > 0L) {
                    handler.postDelayed(this, remaining)
                } else {
                    entry.handoffExpiry = null
                    entry.handoff.clear()
                    releaseInactiveMedia(entry)
                    entry.updateVisibility()
                    publish()
                }
            }
        }
        entry.handoffExpiry = expiry
        handler.postDelayed(
            expiry,
            entry.handoff.remainingMs(
                SystemClock.elapsedRealtime()
            )
        )
    }

    private fun cancelHandoff(entry: Entry) {
        entry.handoffExpiry?.let(handler::removeCallbacks)
        entry.handoffExpiry = null
        entry.handoff.clear()
    }

    /**
     * Does nothing while active. Otherwise it drops the MediaSession and clears metadata, so
     * snapshot falls back to the page title and position restarts at 0.
     */
    private fun releaseInactiveMedia(entry: Entry) {
        if (entry.state.active) return
        entry.media = null
        entry.title = ""
        entry.artist = ""
        entry.album = ""
        entry.duration = null
        entry.position = 0L
    }

    private fun cancelResumeExpiry(entry: Entry) {
        entry.resumeExpiry?.let(handler::removeCallbacks)
        entry.resumeExpiry = null
    }

    /**
     * With the UI in the background, a missing playback service is treated like a permanent focus
     * loss; the notice fires at most once per 30 000 ms.
     */
    internal fun serviceUnavailable() {
        if (!foreground) focusLost(false)
        val now = SystemClock.elapsedRealtime()
        if (now - lastNoticeAt >= 30_000L) {
            lastNoticeAt = now
            onNotice?.invoke()
        }
    }

    /**
     * The service is synchronized even when nowPlaying becomes null, so it also learns that
     * nothing is selected.
     */
    private fun publish(allowEmptyGrace: Boolean = true) {
        if (disposed) return
        val snapshot = snapshot()
        nowPlaying = snapshot?.let {
            NowPlaying(
                sourceId = it.sourceId,
                windowId = it.windowId,
                privateMode = it.privateMode,
                title = it.title, artist = it.artist,
                sourceTitle = it.sourceTitle,
                sourceHost = it.sourceHost,
                playing = it.playing,
                interrupted = it.interrupted,
                transitioning = it.handoff,
                canPlay = it.features and
                    MediaSession.Feature.PLAY != 0L,
                canPause = it.features and
                    MediaSession.Feature.PAUSE != 0L,
                canSeek = it.features and
                    MediaSession.Feature.SEEK_TO != 0L,
                canPrevious = it.features and
                    MediaSession.Feature.PREVIOUS_TRACK != 0L,
                canNext = it.features and
                    MediaSession.Feature.NEXT_TRACK != 0L,
                durationMs = it.duration,
                positionMs = it.position,
                playbackRate = it.rate,
                positionUpdatedAtMs = it.positionTime
            )
        }
        MediaPlaybackService.synchronize(
            context,
            this,
            allowEmptyGrace
        )
    }

    /**
     * stop runs before disposed is set so its publish still reaches the service. Then all timers
     * and delegates are removed and state is cleared before release.
     */
    fun dispose() {
        if (disposed) return
        stop()
        handler.removeCallbacksAndMessages(null)
        entries.keys.toList().forEach {
            it.setMediaSessionDelegate(null)
        }
        entries.clear()
        selected = null
        nowPlaying = null
        onNotice = null
        disposed = true
        MediaPlaybackService.release(context, this)
    }

    companion object {
        /**
         * Features assumed before Gecko reports any, used to seed each entry's MediaFeatureState.
         */
        private val INITIAL_GECKO_FEATURES =
            MediaSession.Feature.PLAY or
                MediaSession.Feature.PAUSE or
                MediaSession.Feature.STOP or
                MediaSession.Feature.SEEK_TO or
                MediaSession.Feature.SEEK_FORWARD or
                MediaSession.Feature.SEEK_BACKWARD or
                MediaSession.Feature.FOCUS
    }
}
