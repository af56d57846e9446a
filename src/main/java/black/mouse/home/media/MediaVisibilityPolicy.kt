/*
 * Decides whether a session should be active. It is active while visible, playing or holding a
 * retain intent, and never after close, which is permanent and resets every input. Each setter
 * stores its input and returns the recomputed result.
 */
package black.mouse.home.media

internal class MediaVisibilityPolicy {
    private var requestedVisible = false
    private var playing = false
    private var retainedIntent = false
    var closed = false
        private set

    fun requestVisibility(visible: Boolean): Boolean {
        requestedVisible = visible
        return effective()
    }

    fun mediaState(isPlaying: Boolean, retainingIntent: Boolean = false): Boolean {
        playing = isPlaying
        retainedIntent = retainingIntent
        return effective()
    }

    fun close() {
        closed = true
        playing = false
        retainedIntent = false
        requestedVisible = false
    }

    private fun effective(): Boolean = !closed && (requestedVisible || playing || retainedIntent)
}
