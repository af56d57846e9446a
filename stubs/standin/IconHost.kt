/*
 * Stand-in for the sites' icon hosts, which can't be had here: an HTTPS server on 127.0.0.1 serving
 * the files of one folder by path. Its certificate is made at start with the JDK's keytool
 * (subject alternative name 127.0.0.1); the host that runs the app trusts it through
 * trustStore, the way a device trusts a site's certificate authority.
 */
package standin

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class IconHost(private val folder: File) {
    private val password = "icon-host".toCharArray()
    private val keys: KeyStore = File.createTempFile("icon-host", ".p12").let { file ->
        file.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "host", "-keyalg", "EC", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", String(password)).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }.also { file.delete() }
    }

    /** The host's certificate alone, for the trust store of the machine that visits it. */
    val trustStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        setCertificateEntry("icon-host", keys.getCertificate("host"))
    }

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        httpsConfigurator = HttpsConfigurator(context)
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path.trimStart('/')).takeIf { it.isFile && it.parentFile == folder }
            exchange.sendResponseHeaders(if (file == null) 404 else 200, file?.length() ?: -1)
            file?.inputStream()?.use { it.copyTo(exchange.responseBody) }
            exchange.close()
        }
        start()
    }

    val origin = "https://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}
