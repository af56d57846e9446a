/*
 * Checks a synced home-state JSON document before it is accepted, throwing
 * IllegalArgumentException from require, or JSONException from org.json getters, at the first
 * violation. validate is the entry point. It checks size and top-level keys, then tabs, desktops
 * with their layouts, bookmarks, preferences, appearance, settings and the optional sections, and
 * returns a fresh object parsed from the input's text. The private helpers throw rather than
 * return false, so checks can be chained without testing results. layout walks a pane tree and
 * collects the tab ids it references, which validate compares against desktop membership.
 */
package black.mouse.home.sync

import black.mouse.home.identity.AccountProof
import black.mouse.home.identity.keySet
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object HomeSyncSchema {
    /**
     * Limit on the UTF-8 size of the serialized input, 2 MiB or 2,097,152 bytes, checked before
     * any other work in validate.
     */
    const val MAX_BYTES = 2 * 1024 * 1024
    /**
     * Plain ids are 1 to 100 ASCII letters, digits, underscores or hyphens, and matches requires
     * the whole string to fit.
     */
    private val idRegex = Regex("[a-zA-Z0-9_-]{1,100}")
    /**
     * Tab ids are exactly 36 lowercase hex digits or hyphens, the length of a canonical UUID
     * string, but where the hyphens fall is not checked.
     */
    private val tabRegex = Regex("[a-f0-9-]{36}")
    /**
     * Exact key set of the settings object, and every value must be a Boolean.
     */
    val SETTINGS = listOf("showBrandName",
        "showFavicons",
        "desktopGestures",
        "downloadBounce",
        "downloadBadge",
        "blockAds",
        "syncWebsiteTheme")
    /**
     * Parameter names that carry credentials, matched against the whole decoded, lowercased key,
     * so access_token, access-token and accesstoken all match.
     */
    private val credentialParameter = Regex("""^(?:access[_-]?token|refresh[_-]?token|id[_-]?token|token|bearer|password|passwd|secret|client[_-]?secret|authorization|auth[_-]?token|session[_-]?token|api[_-]?key|code[_-]?verifier|device[_-]?code|user[_-]?code|oauth[_-]?(?:token|verifier)|samlresponse|samlart|assertion|signature|sig|awsaccesskeyid|googleaccessid|x-amz-(?:credential|signature|security-token)|x-goog-(?:credential|signature))$""",
        RegexOption.IGNORE_CASE)

    /**
     * Returns value unchanged if it passes and throws otherwise. Only http or https with a
     * non-blank host and no user info is allowed, and internal=true also admits the two listed
     * internal addresses. Parameter names are gathered from the query, the whole fragment and the
     * fragment after '?', and any credential-like name is rejected. A key named code is rejected
     * on callback-like paths or next to OAuth companion keys.
     */
    fun safeUrl(value: String, internal: Boolean = false): String {
        text(value, 8192)
        if (internal && value in setOf("about:blank", "mouse://start")) return value
        // URI throws URISyntaxException on malformed text, which maybeUrl also turns into null.
        val uri = URI(value)
        require(uri.scheme?.lowercase(Locale.ROOT) in setOf("https", "http") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null)
        val fragment = uri.rawFragment.orEmpty()
        val fragmentQuery = fragment.indexOf('?')
        val keys = safeUrlKeys(uri.rawQuery) +
                safeUrlKeys(fragment) +
                (if (fragmentQuery >= 0) safeUrlKeys(fragment.substring(fragmentQuery + 1)) else emptyList())
        require(keys.none(credentialParameter::matches))
        // The path and the fragment route (the whole fragment when it has no '?') are joined with
        // '/' and percent-decoded, so /app plus /callback becomes /app//callback and the callback
        // check sees both.
        val collectedPath = URLDecoder.decode(
            uri.rawPath.orEmpty() + "/" + if (fragmentQuery >= 0) fragment.substring(0, fragmentQuery) else fragment,
            "UTF-8")
        // A segment must be whole, bounded by the start or a slash before it and a slash or the
        // end after it, so /authorize matches but /authors does not.
        val consentPath = Regex("""(?:^|/)(?:oauth2?|oidc|auth|authorize|authorization|callback|cb|""" +
            """login|signin(?:-oidc|-oauth)?)(?:/|$)""",
            RegexOption.IGNORE_CASE).containsMatchIn(collectedPath)
        // An authorization code is rejected on callback paths or together with OAuth callback parameters.
        if ("code" in keys) {
            require(!consentPath)
            require(keys.isEmpty() || keys.none { it in setOf(
                "state", "session_state", "iss", "client_id", "redirect_uri"
            ) })
        }
        return value
    }

    /**
     * Splits on '&', skips blank parts, keeps the name before the first '=' (or the whole part if
     * there is none), then percent-decodes and lowercases it; null yields no keys.
     */
    private fun safeUrlKeys(value: String?) = (value ?: "")
        .split('&')
        .mapNotNull { part -> part.takeIf(String::isNotBlank)
            ?.substringBefore('=')
            ?.let { URLDecoder.decode(it, "UTF-8") }
            ?.lowercase(Locale.ROOT)
        }

    /**
     * Non-throwing variant: any failure in safeUrl, URI parse errors included, gives null.
     */
    fun maybeUrl(value: String, internal: Boolean = false) =
        runCatching { safeUrl(value, internal) }.getOrNull()

    /**
     * Every required key must be present and no key may fall outside required plus optional, so
     * required [id] with keys {id, x} fails.
     */
    private fun shape(value: JSONObject,
                      required: Collection<String>,
                      optional: Collection<String> = emptyList()) {
        require(value.keySet().containsAll(required) &&
                (value.keySet() - required.toSet() - optional.toSet()).isEmpty())
    }

    /**
     * Length counts UTF-16 chars, blank strings fail unless empty is true, and C0 control
     * characters and DEL always fail.
     */
    private fun text(value: String, max: Int, empty: Boolean = false) {
        require(value.length <= max &&
                (empty || value.isNotBlank()) &&
                !Regex("[\\u0000-\\u001f\\u007f]").containsMatchIn(value))
    }

    /**
     * The three prototype-related names also pass idRegex, so they are excluded explicitly.
     */
    private fun id(value: String, tab: Boolean = false): String {
        require((if (tab) tabRegex else idRegex).matches(value) &&
                value !in setOf("__proto__", "constructor", "prototype"))
        return value
    }

    /**
     * Accepts any JSON Number in min..max inclusive, while strings, NaN and infinities fail.
     */
    private fun range(value: Any, min: Double, max: Double) {
        val number = (value as? Number)?.toDouble()
        require(number != null && number.isFinite() && number in min..max)
    }

    private fun boolean(value: Any) { require(value is Boolean) }

    /**
     * getJSONObject throws on a non-object element, so rows also checks element types.
     */
    private fun rows(value: JSONArray, limit: Int): List<JSONObject> {
        require(value.length() <= limit)
        return (0 until value.length()).map(value::getJSONObject)
    }

    /**
     * Each id is checked with id(), and duplicates fail because the set would be smaller than the
     * list.
     */
    private fun uniqueIds(rows: List<JSONObject>, tab: Boolean = false): Set<String> {
        val ids = rows.map { id(it.getString("id"), tab) }
        require(ids.toSet().size == ids.size)
        return ids.toSet()
    }

    /**
     * Returns the tab ids referenced by slots, tabOrder, aiId, aiSessions, pinnedPanes and
     * presetTabs. The tree is binary: leaves hold a pane id such as p3, and inner nodes split on x
     * or y with a ratio in 0.08..0.92. Twelve panes need 12 leaves plus 11 splits, which is the
     * 23-node limit.
     */
    private fun layout(value: JSONObject): Set<String> {
        shape(value,
            listOf("tree", "slots", "active", "tabOrder", "aiOpen", "aiWidth", "aiId", "aiSessions", "mode"),
            listOf("pinnedPanes", "aiPreviewRatio", "presetTabs"))
        val panes = HashSet<String>()
        var nodes = 0
        fun node(value: JSONObject) {
            // The counter is shared across recursive calls, so the limit also bounds recursion
            // depth.
            require(++nodes <= 23)
            if (value.has("id")) {
                shape(value, listOf("id"))
                val pane = value.getString("id")
                require(Regex("p[0-9]{1,8}").matches(pane) && panes.add(pane))
            } else {
                shape(value, listOf("axis", "ratio", "a", "b"))
                require(value.getString("axis") in setOf("x", "y"))
                range(value.get("ratio"), 0.08, 0.92)
                node(value.getJSONObject("a"))
                node(value.getJSONObject("b"))
            }
        }
        node(value.getJSONObject("tree"))
        // active must name a leaf of the tree.
        require(panes.size in 1..12 && value.getString("active") in panes)
        val tabs = HashSet<String>()
        val slots = value.getJSONObject("slots")
        require(slots.length() <= 12)
        slots.keySet().forEach { pane ->
            require(pane in panes)
            val tab = slots.getString(pane)
            // An empty string marks an empty slot and is skipped.
            if (tab.isNotEmpty()) tabs.add(id(tab, true))
        }
        val order = value.getJSONArray("tabOrder")
        require(order.length() <= 1_000)
        // Every tabOrder entry must be a non-empty tab id, and duplicates fail.
        val pinned = (0 until order.length()).map { index ->
            order.getString(index).also {
                if (it.isNotEmpty()) tabs.add(id(it, true))
                require(it.isNotEmpty())
            }
        }
        require(pinned.toSet().size == pinned.size)
        boolean(value.get("aiOpen"))
        range(value.get("aiWidth"), 240.0, 1_600.0)
        val aiId = value.getString("aiId")
        if (aiId.isNotEmpty()) tabs.add(id(aiId, true))
        text(value.getString("mode"), 100, empty = true)
        val ai = value.getJSONObject("aiSessions")
        require(ai.length() <= 30)
        // Keys are site URLs checked by safeUrl, and values are tab ids or empty.
        ai.keySet().forEach {
            safeUrl(it)
            val tab = ai.getString(it)
            if (tab.isNotEmpty()) tabs.add(id(tab, true))
        }
        if (value.has("pinnedPanes")) value.getJSONObject("pinnedPanes").let { saved ->
            require(saved.length() <= 12)
            saved.keySet().forEach {
                // A saved entry must name a pane in the tree and equal that pane's slot, and
                // optString gives empty for a missing slot, so a saved empty value matches it.
                require(it in panes && saved.getString(it) == slots.optString(it))
                val tab = saved.getString(it)
                if (tab.isNotEmpty()) tabs.add(id(tab, true))
            }
        }
        if (value.has("aiPreviewRatio")) range(value.get("aiPreviewRatio"), 0.1, 0.9)
        if (value.has("presetTabs")) value.getJSONObject("presetTabs").let {
            require(it.length() <= 30)
            it.keySet().forEach { tab ->
                id(tab)
                val slots = it.getJSONArray(tab)
                require(slots.length() <= 12)
                repeat(slots.length()) { index -> val slot = slots.getString(index); if (slot.isNotEmpty()) tabs.add(id(slot, true)) }
            }
        }
        return tabs
    }

    /**
     * Checks run in dependency order. Tabs come first to give tabIds, then desktops, whose members
     * must map exactly those ids to desktop ids. Each desktop's layout may reference only tabs
     * that members assigns to that same desktop.
     */
    fun validate(input: JSONObject): JSONObject {
        val bytes = input.toString().toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_BYTES)
        shape(input,
            listOf("schema", "desktops", "tabs", "bookmarks", "preferences", "appearance", "settings"),
            listOf("start", "search", "zoom", "layoutAlternatives"))
        require(AccountProof.number(input["schema"]) == 1L)
        val tabs = rows(input.getJSONArray("tabs"), 1_000)
        val tabIds = uniqueIds(tabs, true)
        tabs.forEach {
            shape(it, listOf("id", "url", "lane"))
            safeUrl(it.getString("url"), true)
            require(it.getString("lane") in setOf("main", "side"))
        }
        val desktops = input.getJSONObject("desktops")
        shape(desktops, listOf("active", "items", "members"))
        val items = rows(desktops.getJSONArray("items"), 18)
        require(items.isNotEmpty())
        val desktopIds = uniqueIds(items)
        require(desktops.getString("active") in desktopIds)
        val members = desktops.getJSONObject("members")
        // The members key set must equal tabIds, so every tab has exactly one desktop and no
        // unknown id appears.
        require(members.length() <= 1_000 && members.keySet() == tabIds)
        members.keySet().forEach { require(members.getString(it) in desktopIds) }
        items.forEach {
            shape(it, listOf("id", "name", "layout"))
            text(it.getString("name"), 60)
            val owned = layout(it.getJSONObject("layout"))
            // optString gives empty for a tab absent from members, which never equals a valid
            // desktop id, so a referenced tab must belong to this desktop.
            owned.forEach { tab -> require(members.optString(tab) == it.getString("id")) }
        }
        val bookmarks = rows(input.getJSONArray("bookmarks"), 10_000)
        uniqueIds(bookmarks)
        bookmarks.forEach {
            shape(it, listOf("id", "url", "title", "at"))
            safeUrl(it.getString("url"))
            // Titles may be empty but not longer than 500 chars.
            text(it.getString("title"), 500, empty = true)
            AccountProof.number(it["at"])
        }
        val preferences = input.getJSONObject("preferences")
        shape(preferences,
            listOf("theme", "locale", "libraryWidth", "settingsWidth", "aiSites"),
            listOf("flashWidth"))
        require(preferences.getString("theme") in setOf("light", "dark", "system") &&
                preferences.getString("locale") in setOf("ru", "en"))
        range(preferences.get("libraryWidth"), 300.0, 1_600.0)
        range(preferences.get("settingsWidth"), 340.0, 1_600.0)
        if (preferences.has("flashWidth")) range(preferences.get("flashWidth"), 300.0, 1_600.0)
        rows(preferences.getJSONArray("aiSites"), 12).forEach {
            shape(it, listOf("name", "url"))
            text(it.getString("name"), 100)
            safeUrl(it.getString("url"))
        }
        val appearance = input.getJSONObject("appearance")
        shape(appearance, listOf("paneMode", "whiteTone"), listOf("surfaces", "tones"))
        require(appearance.getString("paneMode") in setOf("rounded", "square"))
        require(AccountProof.number(appearance["whiteTone"]) <= 100)
        if (appearance.has("tones")) appearance.getJSONObject("tones").run {
            shape(this, emptyList(),
                listOf("whiteTemperature", "blackTone", "blackTemperature"))
            keySet().forEach { key ->
                range(get(key), if (key == "blackTone") 0.0 else -100.0, 100.0)
                // Tones must be whole numbers: 12.5 fails because getInt truncates it to 12.
                require(getDouble(key) == getInt(key).toDouble())
            }
        }
        if (appearance.has("surfaces")) appearance.getJSONObject("surfaces").let {
            shape(it, emptyList(), listOf("light", "dark"))
            it.keySet().forEach { theme ->
                val surface = it.getJSONObject(theme)
                shape(surface, emptyList(), listOf("top", "bottom", "workspace"))
                surface.keySet().forEach { layer ->
                    val tone = surface.getJSONObject(layer)
                    // All five fields are required for each layer, and both colors must be #rrggbb
                    // even in solid mode.
                    shape(tone, listOf("mode", "color", "endColor", "angle", "opacity"))
                    require(tone.getString("mode") in setOf("solid", "gradient") &&
                        listOf("color", "endColor").all {
                            tone.getString(it).matches(Regex("#[a-fA-F0-9]{6}"))
                        } &&
                        AccountProof.number(tone["angle"]) <= 359 &&
                        AccountProof.number(tone["opacity"]) <= 100)
                }
            }
        }
        val settings = input.getJSONObject("settings")
        shape(settings, SETTINGS)
        // Each value must be a JSON boolean, so a quoted "true" fails.
        SETTINGS.forEach { boolean(settings[it]) }
        if (input.has("start")) input.getJSONObject("start").let {
            shape(it, listOf("background", "showRecent"))
            require(it.getString("background") in setOf("dusk", "sea", "aurora", "plain"))
            boolean(it["showRecent"])
        }
        if (input.has("search")) input.getJSONObject("search").let {
            shape(it, listOf("engine"))
            require(it.getString("engine") in setOf("google", "yandex", "bing", "duckduckgo"))
        }
        if (input.has("zoom")) range(input.get("zoom"), 0.25, 5.0)
        // Each alternative must name an existing desktop and pass the layout checks, but its
        // returned tab ids are not compared with members.
        if (input.has("layoutAlternatives")) input.getJSONArray("layoutAlternatives").let {
            val alternatives = rows(it, 30)
            uniqueIds(alternatives)
            alternatives.forEach {
                shape(it, listOf("id", "desktopId", "layout"))
                require(it.getString("desktopId") in desktopIds)
                layout(it.getJSONObject("layout"))
            }
        }
        // Reparsing returns a copy, so later changes do not touch the caller's object.
        return JSONObject(input.toString())
    }

    /**
     * A minimal layout that passes layout's checks: a single pane p1 that is also active, empty
     * slots and tabOrder, and the AI panel closed at width 360.
     */
    fun blankLayout() = JSONObject()
        .put("tree", JSONObject().put("id", "p1"))
        .put("slots", JSONObject())
        .put("active", "p1")
        .put("tabOrder", JSONArray())
        .put("aiOpen", false)
        .put("aiWidth", 360)
        .put("aiId", "")
        .put("aiSessions", JSONObject())
        .put("mode", "")
}
