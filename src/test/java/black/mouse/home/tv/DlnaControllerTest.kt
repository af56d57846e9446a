package black.mouse.home.tv

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.URI
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.MediaRendererStandIn

/**
 * SSDP multicast does not reach a stand-in on this machine, so the search goes to the stand-in's
 * own port on 127.0.0.1, through the controller's discovery target and network scope; everything
 * from the reply on runs as it does on a LAN.
 */
class DlnaControllerTest {
    private val renderer = MediaRendererStandIn()
    private val loopback = InetAddress.getLoopbackAddress()
    private val scope = object : DlnaController.NetworkScope {
        override fun networks() = listOf(DlnaNetwork.Lan(loopback, NetworkInterface.getByInetAddress(loopback), 8))
        override fun allows(peer: InetAddress, current: List<DlnaNetwork.Lan>) = peer.isLoopbackAddress
    }
    private val controller = DlnaController(InetSocketAddress(loopback, renderer.ssdpPort), scope)

    @After fun stop() {
        controller.close()
        renderer.stop()
    }

    @Test
    fun aUrlIsCastToTheFoundRenderer() {
        val device = controller.discover(2000).get().single()
        assertEquals("Living room TV", device.name)
        val status = controller.loadMedia(device, URI("https://media.example/films/cat & mouse.mp4".replace(" ", "%20"))).get()
        assertTrue(status.isPlaying)
        assertEquals(listOf("SetAVTransportURI", "Play", "GetTransportInfo"), renderer.actions)
        assertEquals("https://media.example/films/cat%20&%20mouse.mp4", renderer.currentUri)
        assertEquals("PAUSED_PLAYBACK", controller.pause(device).get().transportState)

        val refused = runCatching { controller.loadMedia(device, URI("https://media.example/page.html")).get() }.exceptionOrNull()
        assertEquals("MEDIA_LINK_REQUIRED", ((refused as ExecutionException).cause as DlnaController.DlnaException).code)
    }
}
