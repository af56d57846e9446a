/*
 * Picks the interface language and loads the language list from an app asset; both rely on
 * translated, so only ru and en can be chosen or marked available.
 */
package black.mouse.home.model

import android.content.Context
import java.util.Locale
import org.json.JSONArray

object HomeLanguages {
    val translated = setOf("ru", "en")

    fun initial(saved: String?, device: Locale = Locale.getDefault()): String {
        // A saved choice wins only if it is translated; otherwise the device language is used,
        // then "en", so saved "de" on a Russian device gives "ru".
        saved?.takeIf { it in translated }?.let { return it }
        return device.language.takeIf { it in translated } ?: "en"
    }

    fun catalog(context: Context): List<HomeLanguage> {
        val text = context.assets.open("interface-languages.json").bufferedReader().use { it.readText() }
        return JSONArray(text).let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                HomeLanguage(
                    code = item.getString("code"),
                    label = item.getString("label"),
                    english = item.getString("english"),
                    russian = item.getString("russian"),
                    available = item.optBoolean("available") && item.getString("code") in translated,
                )
            }
        }
    }
}
