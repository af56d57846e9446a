/*
 * Holds a feature bitmask. It is the constructor value until report is first called, and then the
 * latest reported value.
 */
package black.mouse.home.media

internal class MediaFeatureState(private val initialFeatures: Long) {
    private var reportedFeatures: Long? = null

    val value: Long
        get() = reportedFeatures ?: initialFeatures

    fun report(features: Long) {
        reportedFeatures = features
    }
}
