/*
 * Saves an approved pair, then returns the whole stored list read back.
 */
package black.mouse.home.tv

internal suspend fun TvActivity.saveApprovedPair(approved: TvPairStore.Pair): List<TvPairStore.Pair> {
    store.save(approved)
    return store.read()
}
