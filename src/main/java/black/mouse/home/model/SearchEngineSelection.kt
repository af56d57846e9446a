/*
 * Pairs the locally chosen engine with the schema1 sync engine, and keeps the two equal whenever
 * the local choice is itself a schema1 engine.
 */
package black.mouse.home.model

data class SearchEngineSelection(val engine: String, val syncEngine: String) {
    /**
     * A pair that breaks either rule throws IllegalArgumentException, so every instance holds both
     * rules.
     */
    init {
        require(engine in SearchEngines.ids && syncEngine in SearchEngines.schema1Ids)
        require(engine !in SearchEngines.schema1Ids || engine == syncEngine)
    }

    /**
     * A schema1 choice also becomes the sync engine; any other choice keeps the current one.
     */
    fun choose(id: String): SearchEngineSelection = restore(id, syncEngine)

    fun applySchema1(remoteEngine: String): SearchEngineSelection {
        require(remoteEngine in SearchEngines.schema1Ids)
        return SearchEngineSelection(
            if (engine in SearchEngines.schema1Ids) remoteEngine else engine,
            remoteEngine,
        )
    }

    companion object {
        fun restore(engine: String?, savedSyncEngine: String? = null): SearchEngineSelection {
            val selectedEngine = SearchEngines.normalize(engine)
            // The sync engine is the chosen engine if it is schema1, otherwise the saved value if
            // it is schema1, otherwise "google".
            val restoredSyncEngine = selectedEngine.takeIf { it in SearchEngines.schema1Ids }
                ?: savedSyncEngine?.takeIf { it in SearchEngines.schema1Ids }
                ?: "google"
            return SearchEngineSelection(selectedEngine, restoredSyncEngine)
        }
    }
}
