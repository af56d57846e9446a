/*
 * Tracks a bottom menu that a web extension content script measures inside the home page
 * GeckoView, and publishes how far it reaches up from the view's bottom edge. bind installs a
 * per-session message delegate, and accepted ports feed refresh. refresh pairs the current owner,
 * the configured layout and that session's port into an Observation, then posts an observe request
 * tagged with a new revision. accept keeps only replies to the active revision whose geometry
 * fits, storing them as a Measurement that current() hands out while the owner and view size still
 * match. Every public call must run on the main looper.
 */
package black.mouse.home.engine

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.ceil
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

class HomePageBottomMenu(
    private val currentOwner: () -> Owner?,
) {
    private class Entry(
        val extension: WebExtension,
        var port: WebExtension.Port? = null,
    )

    internal data class Layout(
        val view: HomeGeckoView,
        val width: Int,
        val height: Int,
        val bottom: Int,
        val enabled: Boolean,
    )

    internal data class Observation(
        val owner: Owner,
        val layout: Layout,
        val port: WebExtension.Port,
    )

    data class Measurement(
        val owner: Owner,
        val width: Int,
        val height: Int,
        val extentFromBottomPx: Int,
    )

    data class Owner(
        val session: GeckoSession,
        val view: HomeGeckoView,
        val windowId: String,
        val profile: String,
        val privateMode: Boolean,
        val document: Long,
        val sessionDocument: Long,
        val binding: Long,
    )

    private var layout: Layout? = null
    /**
     * Null means nothing is being observed; while set, its port is the only one whose replies
     * accept will consider.
     */
    private var observation: Observation? = null
    /**
     * Compose state, so composables reading current() recompose when a measurement appears or is
     * cleared.
     */
    private var measured: Measurement? by mutableStateOf(null)
    private val entries = mutableMapOf<GeckoSession, Entry>()
    /**
     * Grows on every send, enabled or not; activeRevision keeps the revision of the last enabled
     * request to the observed port, and replies carrying any other revision are dropped.
     */
    private var revision = 0L
    private var activeRevision = 0L
    private var closed = false

    /**
     * Returns null without clearing the state when the owner changed or the view's content width
     * (width minus horizontal padding) or height no longer matches the measurement.
     */
    fun current(): Measurement? {
        val value = measured ?: return null
        val owner = currentOwner() ?: return null
        val view = owner.view
        val current = owner == value.owner &&
                view.width - view.paddingLeft - view.paddingRight == value.width &&
                view.height == value.height
        return value.takeIf { current }
    }

    fun bind(session: GeckoSession, extension: WebExtension) {
        checkMain()
        // A second bind for the same session is ignored, so the first extension and entry stay in
        // place.
        if (closed || entries.containsKey(session)) return

        val entry = Entry(extension)
        entries[session] = entry

        session.webExtensionController.setMessageDelegate(
            extension,
            object : WebExtension.MessageDelegate {
                override fun onConnect(port: WebExtension.Port) {
                    val sender = port.sender
                    // Only top-level content scripts of the filter extension may connect (environment type 2).
                    if (closed || entries[session] !== entry || sender.session !== session ||
                        sender.webExtension.id != EXTENSION ||
                        !sender.isTopLevel || sender.environmentType != 2
                    ) {
                        retire(port)
                        return
                    }
                    // A fresh connection replaces the earlier port; if that port was observed,
                    // invalidate first posts it a disabled request before it is retired.
                    entry.port?.let { previous ->
                        entry.port = null
                        if (observation?.port === previous) invalidate()
                        retire(previous)
                    }
                    entry.port = port
                    port.setDelegate(object : WebExtension.PortDelegate {
                        override fun onPortMessage(message: Any, port: WebExtension.Port) {
                            // Messages from a replaced entry or an older port of the same entry
                            // never reach accept.
                            if (entries[session] === entry && entry.port === port) accept(message, port)
                        }

                        override fun onDisconnect(port: WebExtension.Port) {
                            if (entries[session] === entry && entry.port === port) {
                                entry.port = null
                                // The port is gone, so observation and measurement are cleared
                                // without posting anything.
                                if (observation?.port === port) {
                                    observation = null
                                    measured = null
                                }
                            }
                        }
                    })
                    // Each new port starts disabled; refresh then enables it only if its session
                    // belongs to the current owner.
                    send(port, false, null)
                    refresh()
                }
            },
            APP,
        )
    }

    fun configure(view: HomeGeckoView, insets: BrowserViewportInsets, width: Int, enabled: Boolean) {
        checkMain()
        // A zero width or height is ignored and the previous layout is kept.
        if (!closed && width > 0 && view.height > 0) {
            layout = Layout(view, width, view.height, insets.bottom, enabled)
            refresh()
        }
    }

    fun refresh() {
        checkMain()
        if (closed) return
        val owner = currentOwner()
        val current = layout
        val port = owner?.let { entries[it.session]?.port }
        // The owner's view must be the configured one, with the same height and the same content
        // width.
        val valid = owner != null && current != null && current.enabled && port != null &&
                owner.view === current.view &&
                owner.view.height == current.height &&
                owner.view.width - owner.view.paddingLeft - owner.view.paddingRight == current.width
        if (!valid) {
            invalidate()
            return
        }
        val next = Observation(owner, current, port)
        // Data class equality means an unchanged observation sends nothing and keeps the active
        // revision.
        if (next == observation) return
        val previous = observation
        observation = next
        // A measurement survives only for the same owner and size; for example, a resize to a new
        // width clears it.
        if (measured?.let { it.owner != owner || it.width != current.width || it.height != current.height } == true) {
            measured = null
        }
        // When observation moves to another port, the old port is told to stop before the new one
        // is enabled.
        if (previous != null && previous.port !== port) send(previous.port, false, null)
        send(port, true, current)
    }

    fun invalidate() {
        checkMain()
        val previous = observation
        observation = null
        measured = null
        previous?.let { send(it.port, false, null) }
    }

    fun documentStarted(session: GeckoSession) {
        checkMain()
        val entry = entries[session] ?: return
        // A new document makes the session's current port obsolete, so observation ends and the
        // port is retired.
        if (observation?.owner?.session === session) invalidate()
        entry.port?.let { port ->
            entry.port = null
            retire(port)
        }
    }

    fun forget(session: GeckoSession) {
        checkMain()
        if (observation?.owner?.session === session) invalidate()
        val entry = entries.remove(session) ?: return
        // Passing null removes the delegate, so later connections from this extension reach
        // nothing here.
        session.webExtensionController.setMessageDelegate(entry.extension, null, APP)
        entry.port?.let(::retire)
    }

    fun close() {
        checkMain()
        if (closed) return
        invalidate()
        closed = true
        // Keys are copied because forget removes entries from the map while it runs.
        entries.keys.toList().forEach(::forget)
        layout = null
    }

    private fun retire(port: WebExtension.Port) {
        port.setDelegate(RETIRED)
        // Posting may throw on a port that is already closed; the close message is best effort.
        runCatching { port.postMessage(JSONObject().put("type", "close-bottom-menu")) }
    }

    private fun send(port: WebExtension.Port, enabled: Boolean, layout: Layout?) {
        revision += 1
        if (enabled && observation?.port === port) activeRevision = revision
        try {
            port.postMessage(
                JSONObject()
                    .put("type", "observe-bottom-menu")
                    .put("revision", revision)
                    .put("enabled", enabled)
                    .put("width", layout?.width ?: 1)
                    .put("height", layout?.height ?: 1)
                    .put("bottom", layout?.bottom ?: 0),
            )
        } catch (e: Exception) {
            // If posting fails on the observed port, observation is dropped so no reply from it is
            // awaited.
            if (observation?.port === port) {
                observation = null
                measured = null
            }
        }
    }

    private fun accept(message: Any, port: WebExtension.Port) {
        checkMain()
        val current = observation ?: return
        // The reply is ignored once the current owner differs from the observed one.
        if (closed || port !== current.port || currentOwner() != current.owner || message !is JSONObject) return
        val expectedKeys = setOf("type", "revision", "found", "width", "height", "left", "top", "right", "bottom")
        // The reply must have exactly these nine keys and no others.
        if (message.length() != expectedKeys.size || message.keys().asSequence().any { it !in expectedKeys }) return
        if (message.opt("type") != "bottom-menu" || message.opt("found") !is Boolean) return
        // Compared as doubles because the number may arrive as an Int, a Long or a Double.
        if ((message.opt("revision") as? Number)?.toDouble() != activeRevision.toDouble()) return
        val pageWidth = message.number("width")?.takeIf { it > 0.0 } ?: return
        val pageHeight = message.number("height")?.takeIf { it > 0.0 } ?: return
        val left = message.number("left") ?: return
        val top = message.number("top") ?: return
        val right = message.number("right") ?: return
        val bottom = message.number("bottom") ?: return
        // The page height scaled to the view width must match the visible viewport height.
        val factor = current.layout.width / pageWidth
        // For example, layout width 1080 and page width 360 give factor 3; with height 2200 and
        // bottom inset 100 the visible height is 2100, so a page height of 700 passes within 4 px.
        if (abs(pageHeight * factor - (current.layout.height - current.layout.bottom)) > 4.0) return
        if (!message.getBoolean("found")) {
            // Only an all-zero rectangle clears a measurement; other not-found replies leave it as
            // it was.
            if (left == 0.0 && top == 0.0 && right == 0.0 && bottom == 0.0) measured = null
            return
        }
        // The rectangle must span at least 60% of the page width, be at most a third of the page
        // height tall, end within 32 page units of the bottom and start in the lower half.
        if (right <= left || bottom <= top || right > pageWidth + 1.0 || bottom > pageHeight + 1.0 ||
            right - left < pageWidth * .60 || bottom - top > pageHeight / 3.0 ||
            pageHeight - bottom > 32.0 || top < pageHeight * .50
        ) return
        // Continuing the example, page height 700 and top 640 give (700 − 640) × 3 = 180 px, which
        // must not exceed 2200 / 3 = 733.
        val extent = ceil((pageHeight - top) * factor).toInt()
        if (extent <= 0 || extent > current.layout.height / 3) return
        measured = Measurement(current.owner, current.layout.width, current.layout.height, extent)
    }

    /**
     * Yields null for non-numbers and for values that are not finite or fall outside 0 to 32768,
     * so negative coordinates reject the reply.
     */
    private fun JSONObject.number(name: String): Double? =
        opt(name).takeIf { it is Number }?.let { (it as Number).toDouble() }?.takeIf {
            it.isFinite() && it in 0.0..32_768.0
        }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    private fun checkMain() = check(Looper.myLooper() == Looper.getMainLooper())

    companion object {
        private const val APP = "mouse_page_geometry"
        private const val EXTENSION = "mouse-filter@mouse.black"
        // Overrides nothing; set on retired ports so their later messages and disconnects no
        // longer reach accept or clear state.
        private val RETIRED = object : WebExtension.PortDelegate {}
    }
}
