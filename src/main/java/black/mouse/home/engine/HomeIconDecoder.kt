/*
 * Turns raw icon bytes into a Bitmap. It first hands them to the platform decoder and, if that
 * fails, reads them as an ICO container. ICO directory entries are tried widest first. Each
 * entry's image goes to the platform decoder for formats it knows, then to a hand-written reader
 * for uncompressed 24- or 32-bit device-independent bitmaps. A failed size check or any exception
 * during parsing gives null, never a partial image.
 */
package black.mouse.home.engine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object HomeIconDecoder {
    /**
     * Inputs above 256 KiB are rejected before any decoding work starts.
     */
    private const val MAXIMUM_SOURCE_BYTES = 256 * 1024
    /**
     * Images wider or taller than this are refused; DISPLAY_SIZE is the target that sampling
     * shrinks toward.
     */
    private const val RASTER_LIMIT = 2048
    private const val DISPLAY_SIZE = 96

    fun decode(bytes: ByteArray): Bitmap? {
        if (bytes.isEmpty() || bytes.size > MAXIMUM_SOURCE_BYTES) return null
        // If the platform decoder accepts the whole buffer as it is, that result wins and ICO
        // parsing is skipped.
        raster(bytes)?.let { return it }
        // runCatching turns out-of-range buffer reads on malformed data into a null result.
        return runCatching {
            val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // ICO header: reserved 0, type 1, then the entry count
            if (bytes.size < 22 ||
                input.getShort(0).toInt() != 0 ||
                input.getShort(2).toInt() != 1
            ) return@runCatching null
            // The entry count is read as unsigned 16 bits and limited to 1..32, which bounds the
            // directory scan.
            val count = input.getShort(4).toInt() and 0xffff
            if (count !in 1..32) return@runCatching null
            // Six header bytes plus 16 per entry; for example, 3 entries end the directory at byte
            // 54.
            val directoryEnd = 6 + count * 16
            if (directoryEnd > bytes.size) return@runCatching null
            // Widest entries first; a width byte of 0 stands for 256
            val entries = (0 until count).map { index ->
                val base = 6 + index * 16
                // Each entry is paired with its base offset so that its size and offset fields can
                // be read after sorting.
                base to (bytes[base].toInt() and 0xff).let { if (it == 0) 256 else it }
            }.sortedByDescending { it.second }
            // sortedByDescending is stable, so entries of equal width keep their directory order.
            for ((base, _) in entries) {
                val imageSize = input.getInt(base + 8)
                val imageOffset = input.getInt(base + 12)
                // The sum is taken in Long so a huge offset plus size cannot wrap to a negative
                // Int and pass; negative fields fail the first two tests.
                if (imageSize < 1 ||
                    imageOffset < directoryEnd ||
                    imageOffset.toLong() + imageSize.toLong() > bytes.size.toLong()
                ) continue
                val image = bytes.copyOfRange(imageOffset, imageOffset + imageSize)
                raster(image)?.let { return@runCatching it }
                dib(image)?.let { return@runCatching it }
            }
            null
        }.getOrNull()
    }

    /**
     * Bounds are decoded first so that oversized or unreadable data costs no pixel allocation;
     * unreadable bytes leave the bounds outside 1..RASTER_LIMIT.
     */
    private fun raster(bytes: ByteArray): Bitmap? {
        val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, boundsOptions)
        if (boundsOptions.outWidth !in 1..RASTER_LIMIT ||
            boundsOptions.outHeight !in 1..RASTER_LIMIT
        ) return null
        val options = BitmapFactory.Options().apply {
            // For example, 512x300 gives 512 / 96 = 5, while a 64x64 image gives 0, which is
            // raised to 1 and decodes at full size.
            inSampleSize = (maxOf(
                boundsOptions.outWidth,
                boundsOptions.outHeight
            ) / DISPLAY_SIZE)
                .coerceAtLeast(1)
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    /**
     * Reads a DIB as stored inside an ICO entry: a header, then bottom-up colour rows, then a
     * 1-bit mask, with a height field that counts both parts.
     */
    private fun dib(bytes: ByteArray): Bitmap? {
        if (bytes.size < 40) return null
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val headerSize = input.getInt(0)
        val width = input.getInt(4)
        // The stored height covers both the colour bitmap and the mask
        val doubledHeight = input.getInt(8)
        val bits = input.getShort(14).toInt() and 0xffff
        // The checks also require plane count 1 at offset 12 and compression 0 at offset 16, so
        // only plain uncompressed pixels pass.
        if (headerSize !in 40..124 ||
            headerSize > bytes.size ||
            width !in 1..256 ||
            doubledHeight !in 2..512 ||
            doubledHeight % 2 != 0 ||
            input.getShort(12).toInt() != 1 ||
            bits !in setOf(24, 32) ||
            input.getInt(16) != 0
        ) return null
        val height = doubledHeight / 2
        // Rows are padded to 4 bytes; for example, width 10 at 24 bits gives (240 + 31) / 32 * 4 =
        // 32 bytes.
        val xorStride = (width * bits + 31) / 32 * 4
        val xorEnd = headerSize + xorStride * height
        if (xorEnd > bytes.size) return null
        val pixels = IntArray(width * height)
        var hasAlpha = false
        // Rows are stored bottom-up
        for (row in 0 until height) for (column in 0 until width) {
            val offset =
                headerSize + (height - 1 - row) * xorStride + column * (bits / 8)
            val blue = bytes[offset].toInt() and 0xff
            val green = bytes[offset + 1].toInt() and 0xff
            val red = bytes[offset + 2].toInt() and 0xff
            val alpha = if (bits == 32) bytes[offset + 3].toInt() and 0xff else 255
            // Any non-zero alpha means the 32-bit data carries real transparency and the mask is
            // optional.
            if (bits == 32 && alpha != 0) hasAlpha = true
            pixels[row * width + column] =
                blue or (green shl 8) or (red shl 16) or (alpha shl 24)
        }
        // Mask rows hold 1 bit per pixel, also padded to 4 bytes; width 10 gives 4 bytes.
        val maskStride = (width + 31) / 32 * 4
        val maskEnd = xorEnd + maskStride * height
        val maskAvailable = maskEnd <= bytes.size
        // With neither usable alpha nor a mask there is no transparency information, so the image
        // is rejected.
        if (!maskAvailable && !hasAlpha) return null
        for (row in 0 until height) for (column in 0 until width) {
            val index = row * width + column
            // A 32-bit image without any alpha is treated as opaque
            if (bits == 32 && !hasAlpha) pixels[index] = pixels[index] or 0xff000000.toInt()
            if (maskAvailable) {
                val mask =
                    bytes[xorEnd + (height - 1 - row) * maskStride + column / 8].toInt() and 0xff
                // A set mask bit marks a transparent pixel
                if (mask and (0x80 ushr (column % 8)) != 0) {
                    // Only alpha is cleared; the colour channels are kept.
                    pixels[index] = pixels[index] and 0x00ffffff
                }
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
