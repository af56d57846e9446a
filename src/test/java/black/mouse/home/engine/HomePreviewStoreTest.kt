/*
 * Exercises HomePreviewStore on a temporary folder. Each window keeps one preview, which is
 * replaced when the window's URL changes. A cap on entries drops the oldest file, images have a
 * byte limit, and files that fail their check on read are deleted. HomePreviewKey.of is checked to
 * give no key for private, start and secret-looking pages.
 */
package black.mouse.home.engine

import black.mouse.home.model.HomeWindow
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HomePreviewStoreTest {
    private val root = Files.createTempDirectory("previews").toFile()
    private val profile = "guest-1234"

    /**
     * The !! requires a key; the default URL is a plain public page.
     */
    private fun key(id: String, url: String = "https://example.com/$id") =
        HomePreviewKey.of(profile, HomeWindow(id = id, roomId = "r", privateMode = false, url = url))!!

    @Test
    fun aStoredPreviewReadsBackAndEachWindowKeepsOne() {
        val store = HomePreviewStore(root)
        assertTrue(store.write(key("a"), byteArrayOf(1, 2, 3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), store.read(key("a")))
        // A new page in the same window replaces the old preview.
        assertTrue(store.write(key("a", "https://example.com/next"), byteArrayOf(4)))
        assertNull(store.read(key("a")))
        store.remove(profile, "a")
        assertNull(store.read(key("a", "https://example.com/next")))
    }

    @Test
    fun theCacheStaysWithinItsLimitsAndRefusesDamagedFiles() {
        val store = HomePreviewStore(root, maxEntries = 2)
        assertFalse(store.write(key("big"), ByteArray(HomePreviewStore.MAX_IMAGE_BYTES + 1)))
        store.write(key("a"), byteArrayOf(1))
        // Dating a's file to 1000 ms after the epoch makes it the oldest, so it is the one dropped
        // when c takes the count past 2.
        File(root, key("a").profileHash).listFiles()!!.single().setLastModified(1000)
        store.write(key("b"), byteArrayOf(2))
        store.write(key("c"), byteArrayOf(3))
        assertNull(store.read(key("a")))
        assertArrayEquals(byteArrayOf(3), store.read(key("c")))

        // Previews live under the profile-hash folder, named from the window hash and the digest.
        val file = File(File(root, key("c").profileHash), "${key("c").windowHash}-${key("c").digest}.mpv")
        // One extra byte makes the stored file fail its check.
        file.appendBytes(byteArrayOf(9))
        assertNull(store.read(key("c")))
        assertFalse(file.exists())
    }

    @Test
    fun privateStartAndSecretPagesHaveNoPreviewKey() {
        assertNull(HomePreviewKey.of(profile, HomeWindow(roomId = "r", privateMode = true, url = "https://example.com/")))
        assertNull(HomePreviewKey.of(profile, HomeWindow(roomId = "r", url = "mouse://start")))
        assertNull(HomePreviewKey.of(profile, HomeWindow(roomId = "r", url = "https://example.com/?token=x")))
        assertNull(HomePreviewKey.of("someone", HomeWindow(roomId = "r", url = "https://example.com/")))
    }
}
