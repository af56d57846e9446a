/*
 * Builds a one-entry ICO by hand and a red PNG, then checks that HomeIconDecoder.decode returns
 * bitmaps with the expected size and pixels, and null for empty, oversized or cut-short input.
 */
package black.mouse.home.engine

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeIconDecoderTest {
    /** An ICO with one 2x2 24-bit DIB entry: red, green / blue, white, its top-right pixel masked out. */
    private fun ico(): ByteArray {
        val width = 2
        val height = 2
        // Each row holds 2 pixels of 3 bytes, which is 6 bytes, padded to the next multiple of 4,
        // so 8.
        val stride = 8
        // A 40-byte info header, 16 bytes of colour rows and 8 bytes of mask rows (one 4-byte
        // padded row per image row), 64 bytes in all.
        val dib = ByteBuffer.allocate(40 + stride * height + 4 * height).order(ByteOrder.LITTLE_ENDIAN)
        // Info header: its size, the width, the height doubled because an icon's DIB height counts
        // the colour image and the mask together, 1 plane, 24 bits per pixel and no compression.
        dib.putInt(40).putInt(width).putInt(height * 2).putShort(1).putShort(24).putInt(0)
        dib.position(40)
        // Rows bottom-up, pixels as blue, green, red.
        dib.put(byteArrayOf(-1, 0, 0, -1, -1, -1, 0, 0))
        dib.put(byteArrayOf(0, 0, -1, 0, -1, 0, 0, 0))
        // Mask rows bottom-up: nothing masked, then the top row's second pixel.
        dib.put(byteArrayOf(0, 0, 0, 0))
        dib.put(byteArrayOf(0x40, 0, 0, 0))
        val image = dib.array()
        // The image is preceded by 22 bytes: a 6-byte directory header and one 16-byte entry.
        val file = ByteBuffer.allocate(22 + image.size).order(ByteOrder.LITTLE_ENDIAN)
        file.putShort(0).putShort(1).putShort(1)
        file.put(width.toByte()).put(height.toByte()).put(0).put(0).putShort(1).putShort(24)
        // The entry's image size, then its offset, which lies right after the 22 header bytes.
        file.putInt(image.size).putInt(22)
        file.put(image)
        return file.array()
    }

    @Test
    fun decodesAPngAndAnIco() {
        val source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val png = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val decoded = HomeIconDecoder.decode(png)!!
        // Sampled down toward the display size: 200 / 96 gives 2.
        assertEquals(100, decoded.width)
        assertEquals(Color.RED, decoded.getPixel(10, 10))

        val icon = HomeIconDecoder.decode(ico())!!
        assertEquals(2, icon.width)
        assertEquals(Color.RED, icon.getPixel(0, 0))
        // The masked pixel decodes as fully transparent.
        assertEquals(0, Color.alpha(icon.getPixel(1, 0)))
        assertEquals(Color.BLUE, icon.getPixel(0, 1))
        assertEquals(Color.WHITE, icon.getPixel(1, 1))
    }

    @Test
    fun refusesEmptyOversizedAndTruncatedInput() {
        assertNull(HomeIconDecoder.decode(ByteArray(0)))
        assertNull(HomeIconDecoder.decode(ByteArray(256 * 1024 + 1)))
        // The 60 bytes stop short of the 86-byte file (22 + 64), so the image data is cut off.
        assertNull(HomeIconDecoder.decode(ico().copyOf(60)))
    }
}
