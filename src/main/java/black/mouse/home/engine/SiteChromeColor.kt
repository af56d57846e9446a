/*
 * Accepts only "#RRGGBB" and ORs in an opaque alpha byte; any other input yields null.
 */
package black.mouse.home.engine

internal object SiteChromeColor {
    fun parse(value: String?): Int? {
        val color = value ?: return null
        if (!Regex("#[0-9a-fA-F]{6}").matches(color)) return null
        val rgb = color.substring(1).toIntOrNull(16) ?: return null
        return rgb or -16777216
    }
}
