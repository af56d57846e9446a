/*
 * The one setting that points outside peers at other hosts, such as this machine's stand-ins: the
 * system property black.mouse.home.peers holds comma-separated pairs "value replacement", each
 * replacing a value the code names (a peer's origin, or the account server's pinned key). Unset,
 * or for a value it does not name, the code's own value stands.
 */
package black.mouse.home

object Peers {
    fun value(default: String): String =
        System.getProperty("black.mouse.home.peers").orEmpty().split(',').firstNotNullOfOrNull { pair ->
            pair.trim().split(' ').takeIf { it.size == 2 && it[0] == default }?.get(1)
        } ?: default
}
