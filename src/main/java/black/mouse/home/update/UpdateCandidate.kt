/*
 * Immutable update description; only version, code, size and notes are visible outside the module.
 */
package black.mouse.home.update

/**
 * Equality includes internal fields, so differing rawFeed makes candidates unequal.
 */
data class UpdateCandidate(
    val versionName: String,
    val code: Long,
    val size: Long,
    val notes: String,
    internal val applicationId: String,
    internal val url: String,
    internal val sha256: String,
    internal val signerSha256: String,
    internal val minSdk: Int,
    internal val targetSdk: Int,
    internal val rawFeed: String,
)
