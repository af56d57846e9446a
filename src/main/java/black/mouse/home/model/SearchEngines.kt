/*
 * Holds the fixed catalog of search engines and turns an engine id, which may be null or unknown,
 * into a search URL. Every lookup goes through normalize, which falls back to the Google entry, so
 * the map lookup in searchUrl always finds an entry.
 */
package black.mouse.home.model

object SearchEngines {
	val all: List<SearchEngineDefinition> = listOf(
		SearchEngineDefinition("google", "Google", "https://www.google.com/search?q="),
		SearchEngineDefinition("yandex", "Yandex", "https://yandex.ru/search/?text="),
		SearchEngineDefinition("duckduckgo", "DuckDuckGo", "https://duckduckgo.com/?q="),
		SearchEngineDefinition("bing", "Bing", "https://www.bing.com/search?q="),
		SearchEngineDefinition("baidu", "Baidu", "https://www.baidu.com/s?wd=", "&ie=utf-8"),
		SearchEngineDefinition(
			"naver",
			"Naver",
			"https://search.naver.com/search.naver?where=nexearch&ie=utf-8&query="
		),
		SearchEngineDefinition("seznam", "Seznam", "https://search.seznam.cz/?q="),
		SearchEngineDefinition("coccoc", "Cốc Cốc", "https://coccoc.com/search?query="),
		SearchEngineDefinition("ecosia", "Ecosia", "https://www.ecosia.org/search?q="),
		SearchEngineDefinition("brave", "Brave Search", "https://search.brave.com/search?q="),
		SearchEngineDefinition("yahoo", "Yahoo", "https://search.yahoo.com/search?p="),
		SearchEngineDefinition(
			"yahoo-jp",
			"Yahoo! JAPAN",
			"https://search.yahoo.co.jp/search?p=",
			"&ei=UTF-8"
		)
	)

	private val byId = all.associateBy { it.id }
	const val DEFAULT_ID = "google"
	const val GLOBAL_ALTERNATIVE_ID = "brave"
	val ids = byId.keys
	val schema1Ids = setOf("google", "yandex", "bing", "duckduckgo")
	val regionPresets = mapOf(
		"CN" to "baidu",
		"KR" to "naver",
		"CZ" to "seznam",
		"VN" to "coccoc",
		"DE" to "ecosia",
		"JP" to "yahoo-jp",
		"US" to "yahoo"
	)

	/**
	 * Null or any id not in the catalog, such as "Google" with a capital letter, becomes "google".
	 */
	fun normalize(id: String?): String = id?.takeIf(ids::contains) ?: DEFAULT_ID

	/**
	 * getValue cannot fail here, since normalize only returns keys of byId.
	 */
	fun searchUrl(query: String, id: String = DEFAULT_ID): String =
		byId.getValue(normalize(id)).searchUrl(query)

	fun choices(ru: Boolean): List<Pair<String, String>> = all.map {
		// Only Yandex gets a Russian display name, and the ids stay unchanged.
		val name = if (ru && it.id == "yandex") "Яндекс" else it.name
		it.id to name
	}

	/**
	 * Trims and upper-cases first, so " kr " maps to "naver", while unlisted countries and null
	 * give null.
	 */
	fun recommendedForCountry(country: String?): String? =
		country?.trim()?.uppercase()?.let(regionPresets::get)
}
