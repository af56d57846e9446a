/*
 * Checks the byte layout of keyboard, mouse and consumer reports, and that the descriptor declares
 * report ids 1, 2 and 3.
 */
package black.mouse.home.tv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HidReportsTest {
    @Test
    fun reportsForAKeyAMouseMoveAndAMediaKey() {
        assertArrayEquals(byteArrayOf(0, 0, 0x52, 0, 0, 0, 0, 0), HidReports.keyboard(HidReports.key("up")))
        // play_pause has no keyboard code, so it returns 0 and goes out as a consumer usage
        // instead.
        assertEquals(0, HidReports.key("play_pause"))
        // An x move of 300 is clamped to 127, the largest signed byte, while -5 passes unchanged.
        assertArrayEquals(byteArrayOf(0, 127, -5, 0), HidReports.mouse(0, 300, -5, 0))
        // The usage is written low byte first: 0xCD then 0, and 0x24 then 0x02.
        assertArrayEquals(byteArrayOf(0xCD.toByte(), 0), HidReports.consumer(HidReports.usage("play_pause")))
        assertArrayEquals(byteArrayOf(0x24, 0x02), HidReports.consumer(HidReports.usage("back")))
        // The descriptor declares the three report ids the reports are sent under.
        val descriptor = HidReports.descriptor()
        // Each 0x85 byte is taken as an id tag, and the byte after it is read as the report id.
        assertEquals(listOf(1, 2, 3), descriptor.indices.filter { descriptor[it] == 0x85.toByte() }.map { descriptor[it + 1].toInt() })
    }
}
