/*
 * Keeps one avatar choice per validated profile key as versioned JSON in private
 * SharedPreferences. read strictly checks the stored record and returns an empty choice when none
 * exists; complete writes a completed record synchronously; observe reports writes to this key
 * only. Presets pass only for guest profiles and known, non-rare catalog entries.
 */
package black.mouse.home.identity

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class HomeAvatarChoiceStore(
    context: Context,
    profileKey: String,
) {
    private val profileKey = canonicalProfileKey(profileKey)
    private val prefs = context.getSharedPreferences("mouse-avatar-choice-v1", Context.MODE_PRIVATE)

    fun read(catalog: HomeAvatarCatalog): HomeAvatarChoice {
        val raw = prefs.getString(profileKey, null) ?: return HomeAvatarChoice()
        // Records over 2,048 UTF-8 bytes are rejected before parsing.
        require(raw.toByteArray(Charsets.UTF_8).size <= 2_048)
        val json = JSONObject(raw)
        // The record needs exactly these three keys, with presetId present even when null, plus
        // version 1 and a boolean flag.
        require(json.keySet() == setOf("v", "completed", "presetId") && json.getInt("v") == 1 && json.get("completed") is Boolean)
        val presetId = if (json.isNull("presetId")) null else json.getString("presetId")
        if (presetId != null) {
            require(profileKey.startsWith("guest-"))
            // An unknown preset fails through require(false), and a known rare preset fails the
            // inner check.
            catalog.find(presetId)?.also { require(!it.rare) } ?: require(false)
        }
        return HomeAvatarChoice(json.getBoolean("completed"), presetId)
    }

    /**
     * Calling with only a catalog keeps the stored preset, so a malformed stored record makes this
     * throw too.
     */
    fun complete(catalog: HomeAvatarCatalog, presetId: String? = read(catalog).presetId): HomeAvatarChoice {
        if (presetId != null) {
            require(profileKey.startsWith("guest-"))
            catalog.find(presetId)?.also { require(!it.rare) } ?: require(false)
        }
        val choice = HomeAvatarChoice(true, presetId)
        val value = JSONObject()
            .put("v", 1)
            .put("completed", true)
            .put("presetId", presetId ?: JSONObject.NULL)
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putString(profileKey, value.toString()).commit()) { "Не удалось сохранить выбор Мауса" }
        return choice
    }

    fun observe(changed: () -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == profileKey) changed()
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        internal fun canonicalProfileKey(value: String): String {
            if (value.startsWith("account-")) {
                val raw = value.removePrefix("account-")
                // Digits only and no leading zero, so "account-42" passes and "account-042"
                // throws.
                require(raw.matches(Regex("[1-9][0-9]*")))
                val canonical = "account-${AccountProof.number(requireNotNull(raw.toLongOrNull()), 1)}"
                require(canonical == value)
                return canonical
            }
            require(value.matches(Regex("guest-[a-f0-9-]{36}")))
            return value
        }
    }
}
