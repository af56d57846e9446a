/*
 * Value holder; data-class equality compares all fields, with signers compared regardless of
 * order.
 */
package black.mouse.home.update

data class InstalledUpdateIdentity(
    val applicationId: String,
    val code: Long,
    val versionName: String,
    val signers: Set<String>,
)
