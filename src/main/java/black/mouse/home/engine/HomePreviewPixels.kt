/*
 * Decides whether a captured preview bitmap shows anything beyond a blank fill.
 */
package black.mouse.home.engine

/** True once the pixels are seen to be neither all white, all black, nor all mostly transparent. */
fun previewHasContent(pixels: IntArray): Boolean {
    var allWhite = true
    var allBlack = true
    var transparent = true
    for (value in pixels) {
        if (value != -0x1) allWhite = false
        if (value != -0x1000000) allBlack = false
        // The top byte is alpha; a pixel with alpha below 200 counts as mostly transparent.
        if (value ushr 24 >= 200) transparent = false
        // Stops early once all three flags are false, e.g. after one opaque white pixel followed
        // by one opaque black pixel.
        if (!allWhite && !allBlack && !transparent) return true
    }
    // Also reached for an empty array.
    return false
}
