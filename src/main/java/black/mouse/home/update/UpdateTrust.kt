/*
 * Expected package id, signer hash and feed address; a testOrigin switches checks to local
 * origins.
 */
package black.mouse.home.update

data class UpdateTrust(
    val applicationId: String,
    val signerSha256: String,
    val feedUrl: String,
    val testOrigin: String? = null,
)
