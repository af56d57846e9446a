/*
 * Checks the Wire codec: strict JSON parsing under a size limit, output with sorted keys, and
 * typed readers that refuse input outside their bounds.
 */
package black.mouse.home.flash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WireTest {
    @Test
    fun parsesStrictlyAndWritesSortedText() {
        val value = Wire.parse("""{"b":[1,-2.5,"x\u00e9"],"a":{"n":null,"t":true}}""", 1000)
        assertEquals(listOf(1L, -2.5, "xé"), value["b"])
        assertNull(Wire.`object`(value["a"])["n"])
        assertEquals("""{"a":{"n":null,"t":true},"b":[1,-2.5,"xé"]}""", Wire.json(value))
        // Duplicate keys, trailing text, leading zeros, single quotes, a top-level array and a
        // trailing comma are all refused.
        for (bad in listOf("""{"a":1,"a":2}""", """{"a":1} x""", """{"a":01}""", """{'a':1}""", """[1]""", """{"a":1,}""")) {
            assertTrue(bad, runCatching { Wire.parse(bad, 1000) }.isFailure)
        }
        // The second argument caps the input, and 50 is below this text's length.
        assertTrue(runCatching { Wire.parse("""{"a":"${"x".repeat(100)}"}""", 50) }.isFailure)
    }

    @Test
    fun typedReadersHoldTheirBounds() {
        // With both bounds at 16, 16 bytes decode and 15 are refused.
        assertEquals(16, Wire.un64(Wire.b64(ByteArray(16)), 16, 16).size)
        assertTrue(runCatching { Wire.un64(Wire.b64(ByteArray(15)), 16, 16) }.isFailure)
        assertTrue(runCatching { Wire.un64("AAAAAAAAAAAAAAAAAAAAAB==", 16, 16) }.isFailure)
        assertTrue(runCatching { Wire.id("ABCDEF".repeat(5) + "ab") }.isFailure)
        assertTrue(runCatching { Wire.keys(Wire.obj("a", 1, "b", 2), "a") }.isFailure)
        // allowed accepts an object that uses only some of the listed keys, unlike keys, which
        // refuses any key not listed.
        Wire.allowed(Wire.obj("a", 1), "a", "b")
        // A lone lead byte is not valid UTF-8.
        assertTrue(runCatching { Wire.utf8(byteArrayOf(0xc3.toByte())) }.isFailure)
    }
}
