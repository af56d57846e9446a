/*
 * Where a Mouse TV listens and the secret this phone presents to it: the pairing code from the
 * TV's QR code, or the token the TV issued once it approved this phone. The QR text form is
 * mousetv:1?id=…&name=…&host=…&port=…[&secret=…]; parseQr accepts only that form, with an IPv4
 * host on a private network or this device.
 */
package black.mouse.tvlink

import android.net.Uri
import java.net.Inet4Address
import java.net.InetAddress

data class TvEndpoint(val deviceId: String, val name: String, val host: String, val port: Int, val secret: String? = null) {
    init {
        require(Regex("[A-Za-z0-9_-]{1,128}").matches(deviceId))
        require(name.length in 1..128 && name.none(Char::isISOControl))
        require(Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(host))
        val address = InetAddress.getByName(host)
        require(address is Inet4Address && (address.isSiteLocalAddress || address.isLoopbackAddress))
        require(port in 1..65535)
        require(secret == null || Regex("[A-Za-z0-9_-]{16,64}").matches(secret))
    }

    fun toQr(): String = "mousetv:1?" +
        listOfNotNull("id" to deviceId, "name" to name, "host" to host, "port" to port.toString(), secret?.let { "secret" to it })
            .joinToString("&") { (key, value) -> key + "=" + Uri.encode(value) }

    companion object {
        fun parseQr(text: String): TvEndpoint {
            require(text.length <= 1024 && text.startsWith("mousetv:1?"))
            val fields = text.removePrefix("mousetv:1?").split('&').associate { pair ->
                pair.substringBefore('=') to Uri.decode(pair.substringAfter('=', ""))
            }
            require(fields.keys.all { it in setOf("id", "name", "host", "port", "secret") } && fields.size == text.count { it == '&' } + 1)
            return TvEndpoint(fields.getValue("id"), fields.getValue("name"), fields.getValue("host"),
                fields.getValue("port").toInt(), fields["secret"])
        }
    }
}
