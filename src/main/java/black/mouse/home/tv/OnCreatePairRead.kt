/*
 * Reads the stored pairs from store.read() for the creation path.
 */
package black.mouse.home.tv

private suspend fun TvActivity.readPairsOnCreate(): List<TvPairStore.Pair> = store.read()
