/*
 * Stand-in for a DLNA media renderer (a TV, a device that can't be had here): it answers SSDP
 * searches sent to its UDP port on 127.0.0.1, serves its UPnP device and AVTransport descriptions
 * over HTTP, and keeps the transport state that the SOAP actions SetAVTransportURI, Play, Pause,
 * Stop and GetTransportInfo change and report. It decodes and plays nothing.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import javax.xml.parsers.DocumentBuilderFactory

class MediaRendererStandIn(val name: String = "Living room TV") {
    private val udn = "uuid:mouse-stand-in-renderer-1"
    /** The actions received, in order. */
    val actions: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var currentUri: String? = null
    @Volatile var transportState = "NO_MEDIA_PRESENT"

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ssdp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val ssdpPort: Int get() = ssdp.localPort
    private val location get() = "http://127.0.0.1:${http.address.port}/description.xml"

    init {
        http.createContext("/description.xml") { exchange -> reply(exchange, 200, description()) }
        http.createContext("/avtransport.xml") { exchange -> reply(exchange, 200, scpd()) }
        http.createContext("/control") { exchange ->
            val action = exchange.requestHeaders.getFirst("SOAPACTION").orEmpty().trim('"').substringAfter('#')
            val body = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
                .parse(exchange.requestBody).documentElement
            fun argument(name: String) = body.getElementsByTagName(name).item(0)?.textContent
            actions += action
            val result = when (action) {
                "SetAVTransportURI" -> { currentUri = argument("CurrentURI"); transportState = "STOPPED"; "" }
                "Play" -> { if (currentUri != null) transportState = "PLAYING"; "" }
                "Pause" -> { transportState = "PAUSED_PLAYBACK"; "" }
                "Stop" -> { transportState = "STOPPED"; "" }
                "GetTransportInfo" -> "<CurrentTransportState>$transportState</CurrentTransportState>" +
                    "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                else -> null
            }
            if (result == null) reply(exchange, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>" +
                "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>401</errorCode></UPnPError></detail></s:Fault>"))
            else reply(exchange, 200, envelope("<u:${action}Response xmlns:u=\"$TRANSPORT\">$result</u:${action}Response>"))
        }
        http.start()
        Thread {
            val buffer = ByteArray(2048)
            while (!ssdp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { ssdp.receive(packet) }.onFailure { return@Thread }
                val search = String(packet.data, 0, packet.length, Charsets.US_ASCII)
                val target = Regex("(?im)^ST:\\s*(\\S+)").find(search)?.groupValues?.get(1) ?: continue
                // Only unicast searches sent to this port with one of these two URNs get an
                // answer. A real renderer listens on the standard SSDP multicast group on port
                // 1900 and also answers ssdp:all and upnp:rootdevice.
                if (!search.startsWith("M-SEARCH") || (target != RENDERER && target != TRANSPORT)) continue
                val answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                    "ST: $target\r\nUSN: $udn::$target\r\n\r\n"
                ssdp.send(DatagramPacket(answer.toByteArray(Charsets.US_ASCII), answer.length, packet.socketAddress))
            }
        }.apply { isDaemon = true }.start()
    }

    fun stop() {
        ssdp.close()
        http.stop(0)
    }

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun envelope(body: String) = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$body</s:Body></s:Envelope>"

    /**
     * AVTransport is the only service listed, while the UPnP MediaRenderer device type also
     * requires ConnectionManager and RenderingControl.
     */
    private fun description() = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
        "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>$RENDERER</deviceType>" +
        "<friendlyName>$name</friendlyName><manufacturer>Mouse</manufacturer><modelName>Stand-in</modelName><UDN>$udn</UDN>" +
        "<serviceList><service><serviceType>$TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>" +
        "<SCPDURL>/avtransport.xml</SCPDURL><controlURL>/control</controlURL><eventSubURL>/events</eventSubURL></service>" +
        "</serviceList></device></root>"

    /**
     * Lists action names only, with no argument lists or state variable table, which a full UPnP
     * service description carries.
     */
    private fun scpd() = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>" +
        listOf("SetAVTransportURI", "Play", "Pause", "Stop", "GetTransportInfo").joinToString("") { "<action><name>$it</name></action>" } +
        "</actionList></scpd>"

    private companion object {
        const val RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}
