/*
 * Reads the stored pairs for the forget path from store.read().
 */
package black.mouse.home.tv

private suspend fun TvActivity.readPairsForForget(): List<TvPairStore.Pair> = store.read()
