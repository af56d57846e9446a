/*
 * Checks that FlashFiles.relative passes a plain relative path through unchanged. It throws for
 * each listed unsafe form, from absolute paths and dot segments to reserved names, a combining
 * accent and a 241-character name.
 */
package black.mouse.home.flash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FlashFilesTest {
    @Test
    fun receivedPathsStayInsideTheChosenFolder() {
        assertEquals("Photos/summer 2026.jpg", FlashFiles.relative("Photos/summer 2026.jpg"))
        for (bad in listOf("", "/etc/passwd", "a/../b", "./a", "a//b", "a\\b", "dots.", "trailing ", "CON.txt",
                "a/.mouse-flash-partials/x", "what?.txt", "e\u0301.txt", "x".repeat(241))) {
            assertTrue(bad, runCatching { FlashFiles.relative(bad) }.isFailure)
        }
    }
}
