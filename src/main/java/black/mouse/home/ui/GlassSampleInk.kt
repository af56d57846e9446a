/*
 * Pairs a sampled region with a foreground colour value.
 */
package black.mouse.home.ui

internal data class GlassSampleInk(val bounds: GlassSampleRegion, val foreground: Int)
