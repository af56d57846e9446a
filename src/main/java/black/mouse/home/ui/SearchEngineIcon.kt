/*
 * Shows a 24 dp icon for a search provider. A recognized provider id selects its bundled drawable,
 * and any other id falls back to the outlined search glyph. Either way the caller's modifier is
 * extended with the same size and a test tag built from the id, so tests can find the icon
 * whichever branch renders.
 */
package black.mouse.home.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import black.mouse.home.R

@Composable
fun SearchEngineIcon(
    providerId: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // Ids are matched exactly and case-sensitively, so for example "Google" or "yahoo_jp" get the
    // fallback glyph.
    val drawableRes: Int? = when (providerId) {
        "bing" -> R.drawable.search_provider_bing
        "google" -> R.drawable.home_google
        "duckduckgo" -> R.drawable.search_provider_duckduckgo
        "ecosia" -> R.drawable.search_provider_ecosia
        "brave" -> R.drawable.search_provider_brave
        "seznam" -> R.drawable.search_provider_seznam
        "yandex" -> R.drawable.search_provider_yandex
        "baidu" -> R.drawable.search_provider_baidu
        "naver" -> R.drawable.search_provider_naver
        "yahoo-jp" -> R.drawable.search_provider_yahoo_jp
        "coccoc" -> R.drawable.search_provider_coccoc
        "yahoo" -> R.drawable.search_provider_yahoo
        else -> null
    }
    if (drawableRes == null) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = contentDescription,
            modifier = modifier.size(24.dp).testTag("search_icon_$providerId"),
        )
    } else {
        // Fit scales the drawable to lie inside the 24 dp box while keeping its aspect ratio.
        Image(
            painter = painterResource(drawableRes),
            contentDescription = contentDescription,
            contentScale = ContentScale.Fit,
            modifier = modifier.size(24.dp).testTag("search_icon_$providerId"),
        )
    }
}
