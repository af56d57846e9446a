/*
 * Browses for _mousetv._tcp services, resolves them strictly one at a time and reports those that
 * pass validation through onDevice. Listener callbacks change the queue, the seen set and the
 * flags only inside posts to the main looper. Discovery runs from start until close, which clears
 * state and turns later callbacks into no-ops.
 */
package black.mouse.home.tv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.util.ArrayDeque

/** Bounded mDNS browser that queues at most 32 services for resolution. */
class TvDiscovery(
    context: Context,
    private val onDevice: (Device) -> Unit,
    private val onFailure: () -> Unit,
) : AutoCloseable {
    data class Device(val id: String, val name: String, val host: String, val port: Int)

    private val manager = context.getSystemService(NsdManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    private val pending = ArrayDeque<NsdServiceInfo>()
    private val seen = mutableSetOf<String>()
    private var active = false
    /**
     * Keeps at most one resolveService call in flight, and resolveNext returns early while it is
     * set.
     */
    private var resolving = false

    private val listener = object : NsdManager.DiscoveryListener {
        // A failed start reports failure only if still active, then closes.
        override fun onStartDiscoveryFailed(type: String, code: Int) { main.post { if (active) onFailure(); close() } }
        override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onDiscoveryStopped(type: String) = Unit
        // Removing the name lets the service queue again if it reappears.
        override fun onServiceLost(info: NsdServiceInfo) { main.post { seen.remove(info.serviceName) } }
        override fun onServiceFound(info: NsdServiceInfo) { main.post {
            // Drops other types, names already in seen, and arrivals while 32 are pending. trimEnd
            // matches the type with or without its trailing dot.
            if (!active || info.serviceType.trimEnd('.') != "_mousetv._tcp" || pending.size >= 32 || !seen.add(info.serviceName)) return@post
            pending.add(info)
            resolveNext()
        } }
    }

    fun start() {
        if (active) return
        active = true
        try { manager.discoverServices("_mousetv._tcp.", NsdManager.PROTOCOL_DNS_SD, listener) } catch (_: Exception) {
            active = false
            onFailure()
        }
    }

    private fun resolveNext() {
        if (!active || resolving || pending.isEmpty()) return
        resolving = true
        val info = pending.removeFirst()
        try {
            manager.resolveService(info, object : NsdManager.ResolveListener {
                // On failure, clear the flag and move on to the next queued service.
                override fun onResolveFailed(service: NsdServiceInfo, code: Int) { main.post { resolving = false; resolveNext() } }
                override fun onServiceResolved(service: NsdServiceInfo) { main.post {
                    resolving = false
                    // If close ran during resolution, the result is discarded.
                    if (!active) return@post
                    val address = service.host
                    val id = service.attributes["id"]?.toString(Charsets.UTF_8).orEmpty()
                    // Requires TXT v equal to "1", an id of 1 to 128 letters, digits, underscores
                    // or hyphens, a site-local IPv4 host and a port in range. For example, a
                    // missing id becomes "" and fails the regex.
                    if (service.attributes["v"]?.toString(Charsets.UTF_8) == "1" &&
                        Regex("[A-Za-z0-9_-]{1,128}").matches(id) && address is Inet4Address && address.isSiteLocalAddress &&
                        service.port in 1..65535) {
                        onDevice(Device(id, service.serviceName.take(128), requireNotNull(address.hostAddress), service.port))
                    }
                    resolveNext()
                } }
            })
        } catch (_: Exception) {
            // If resolveService threw, clear the flag here and try the next entry.
            resolving = false
            resolveNext()
        }
    }

    override fun close() {
        // A repeated close returns early without stopping discovery again.
        if (!active) return
        active = false
        pending.clear()
        seen.clear()
        try { manager.stopServiceDiscovery(listener) } catch (_: Exception) {
        }
    }
}
