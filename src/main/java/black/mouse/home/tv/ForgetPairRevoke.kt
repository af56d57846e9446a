/*
 * Tries to revoke the pairing on the TV. It sets revoked only if that call succeeds, then always
 * removes the pair from the store.
 */
package black.mouse.home.tv

import black.mouse.tvlink.TvClient
import kotlin.jvm.internal.Ref

internal suspend fun TvActivity.forgetPair(
    connection: TvClient,
    revoked: Ref.BooleanRef,
    pair: TvPairStore.Pair,
) {
    try {
        connection.revoke()
        revoked.element = true
    } catch (_: Exception) {
        // Revocation is best effort; the pair is forgotten locally either way.
    }
    store.forget(pair.deviceId)
}
