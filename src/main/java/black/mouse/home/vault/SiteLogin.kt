/*
 * Holds one saved login. toString hides every field, and metadata() returns a copy with the same
 * id but an empty password.
 */
package black.mouse.home.vault

import java.util.UUID

data class SiteLogin(
    val id: String = UUID.randomUUID().toString(),
    val origin: String,
    val formActionOrigin: String? = null,
    val httpRealm: String? = null,
    val username: String,
    val password: String,
) {
    override fun toString() = "SiteLogin(redacted)"

    fun metadata() = SiteLogin(id, origin, formActionOrigin, httpRealm, username, "")
}
