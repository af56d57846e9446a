/*
 * Tracks top and bottom page colours that a web extension reports for each GeckoSession. They are
 * kept in a Compose state map, so readers of colors() see updates. bind registers a message
 * delegate for a session. Each accepted port is sent a config holding the current dark flag and
 * revision, and only replies that echo that revision are stored. setDark bumps the revision,
 * clears the colours and reconfigures live ports, so replies computed for the old mode are
 * dropped. documentStarted, forget and close retire ports and clear colours, and once closed, no
 * new binding or message takes effect.
 */
package black.mouse.home.engine

import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

internal class HomePageAppearance {
    data class Colors(val top: Int, val bottom: Int)
    /**
     * Keeps the extension so forget can unregister its delegate, and holds the one port currently
     * accepted for the session.
     */
    private class Entry(
        val extension: WebExtension,
        var port: WebExtension.Port? = null
    )

    private val entries = mutableMapOf<GeckoSession, Entry>()
    private val colors = mutableStateMapOf<GeckoSession, Colors>()
    private var dark = false
    /**
     * Increased on every dark-mode change and compared against the revision in each reply.
     */
    private var revision = 0L
    private var closed = false

    fun colors(session: GeckoSession?): Colors? = session?.let(colors::get)

    fun setDark(value: Boolean) {
        if (dark == value) return
        dark = value
        revision += 1L
        colors.clear()
        entries.values.forEach { entry -> entry.port?.let(::configure) }
    }

    fun bind(session: GeckoSession, extension: WebExtension) {
        // A session already bound is left as it is, so a repeated bind installs no second
        // delegate.
        if (closed || session in entries) return
        val entry = Entry(extension)
        entries[session] = entry
        session.webExtensionController.setMessageDelegate(
            extension,
            object : WebExtension.MessageDelegate {
                override fun onConnect(port: WebExtension.Port) {
                    val sender = port.sender
                    // Only the filter extension's top-level page port is accepted
                    if (closed ||
                        entries[session] !== entry ||
                        sender.session !== session ||
                        sender.webExtension.id != EXTENSION ||
                        !sender.isTopLevel ||
                        sender.environmentType != 2
                    ) {
                        retire(port)
                        return
                    }
                    // Only one port is live per session; a newer connection retires the older one
                    // and drops its colours.
                    entry.port?.let(::retire)
                    colors.remove(session)
                    entry.port = port
                    port.setDelegate(object : WebExtension.PortDelegate {
                        override fun onPortMessage(message: Any, source: WebExtension.Port) {
                            // The identity checks ignore messages that arrive after forget, a
                            // rebind or a newer connection.
                            if (closed || entries[session] !== entry || entry.port !== source) return
                            val value = message as? JSONObject ?: return
                            // A reply must hold exactly four keys; revision is compared as a
                            // double because a JSON number may arrive as Int, Long or Double.
                            if (value.length() != 4 ||
                                value.opt("type") != "page-appearance" ||
                                (value.opt("revision") as? Number)?.toDouble() != revision.toDouble()
                            ) return
                            val top = SiteChromeColor.parse(value.opt("top") as? String) ?: return
                            val bottom = SiteChromeColor.parse(value.opt("bottom") as? String) ?: return
                            colors[session] = Colors(top, bottom)
                        }

                        override fun onDisconnect(source: WebExtension.Port) {
                            if (entries[session] !== entry || entry.port !== source) return
                            entry.port = null
                            colors.remove(session)
                        }
                    })
                    // The port delegate is installed before the config is posted.
                    configure(port)
                }
            },
            APP
        )
    }

    /**
     * A new document makes the old port and colours stale, so both are dropped while the binding
     * stays.
     */
    fun documentStarted(session: GeckoSession) {
        colors.remove(session)
        val entry = entries[session] ?: return
        val port = entry.port
        entry.port = null
        port?.let(::retire)
    }

    fun forget(session: GeckoSession) {
        colors.remove(session)
        val entry = entries.remove(session) ?: return
        session.webExtensionController.setMessageDelegate(entry.extension, null, APP)
        entry.port?.let(::retire)
    }

    fun close() {
        closed = true
        // The keys are copied first because forget removes entries while the loop runs.
        entries.keys.toList().forEach(::forget)
        colors.clear()
    }

    private fun configure(port: WebExtension.Port) {
        // A failure to post is ignored; the port simply gets no config.
        runCatching {
            port.postMessage(
                JSONObject()
                    .put("type", "page-appearance-config")
                    .put("dark", dark)
                    .put("revision", revision)
            )
        }
    }

    private fun retire(port: WebExtension.Port) {
        // The empty delegate makes later messages or a disconnect from this port do nothing.
        port.setDelegate(RETIRED)
        runCatching { port.postMessage(JSONObject().put("type", "close-page-appearance")) }
    }

    companion object {
        private const val APP = "mouse_page_appearance"
        private const val EXTENSION = "mouse-filter@mouse.black"
        private val RETIRED = object : WebExtension.PortDelegate {}
    }
}
