/*
 * Reads the stored pairs from store.read() for the creation path.
 */
package black.mouse.home.tv

internal suspend fun TvActivity.readPairsOnCreate(): List<TvPairStore.Pair> = store.read()
