/*
 * A rectangle given by its four edge coordinates.
 */
package black.mouse.home.ui

data class GlassSampleRegion(val left: Int, val top: Int, val right: Int, val bottom: Int)
