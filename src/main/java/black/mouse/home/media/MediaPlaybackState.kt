/*
 * Tracks the playback lifecycle as flags that event methods update. Nothing counts as playing
 * until activated, and stop or deactivate clears every transient flag. takeFocusResume consumes
 * interrupted once, turning it into resuming only while the session is active and not stopped.
 * resumeExpired ends that resuming window.
 */
package black.mouse.home.media

internal class MediaPlaybackState {
    var active = false
        private set
    var playing = false
        private set
    var interrupted = false
        private set
    var resuming = false
        private set
    var stopped = true
        private set

    fun activated() { active = true }

    fun played() {
        if (!active) return
        playing = true
        stopped = false
        interrupted = false
        resuming = false
    }

    fun paused() { playing = false }

    fun userPaused() {
        playing = false
        interrupted = false
        resuming = false
    }

    fun stopped() {
        playing = false
        interrupted = false
        resuming = false
        stopped = true
    }

    fun deactivated() {
        stopped()
        active = false
    }

    fun focusLost(transientLoss: Boolean) {
        // A permanent loss always clears interrupted. A transient loss keeps it set if it was
        // already set, so repeated losses do not drop a pending resume.
        interrupted = transientLoss && (playing || interrupted || resuming)
        playing = false
        resuming = false
    }

    fun takeFocusResume(): Boolean {
        val resume = active && interrupted && !stopped
        interrupted = false
        if (resume) resuming = true
        return resume
    }

    fun requestedPlay() {
        if (controllable) resuming = true
    }

    fun resumeExpired() { resuming = false }

    val controllable: Boolean get() = active && !stopped
}
