/*
 * Reads the stored pairs for the forget path from store.read().
 */
package black.mouse.home.tv

internal suspend fun TvActivity.readPairsForForget(): List<TvPairStore.Pair> = store.read()
