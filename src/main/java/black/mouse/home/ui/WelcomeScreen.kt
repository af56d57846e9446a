/*
 * Draws a scrollable welcome screen over a vertical gradient, with the logo, a greeting, language
 * chips, a continue button and a sign-in button. Every localized string is given to `home.text` as
 * a Russian and an English pair, and the chips read and change `home.language` through
 * `activity.home`. The screen does not navigate itself: it hands the two callbacks straight to its
 * buttons. The root, each chip and both buttons carry test tags so UI tests can find them.
 */
package black.mouse.home.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import black.mouse.home.MainActivity
import black.mouse.home.R
import black.mouse.home.model.HomeLanguages

@Composable
fun WelcomeScreen(activity: MainActivity, continueHome: () -> Unit, signIn: () -> Unit) {
    val home = activity.home
    // The `remember` has no keys, so the catalog is read and filtered only once while this screen
    // stays in composition. A language whose availability changes later will not appear or vanish
    // until the screen is composed again.
    val selectableLanguages = remember { HomeLanguages.catalog(activity).filter { it.available } }
    val scheme = MaterialTheme.colorScheme
    // The gradient goes from the background colour to an 8% primary tint and back, so the top and
    // bottom edges blend with the plain background.
    Box(
        Modifier
            .fillMaxSize()
            .testTag("welcome_screen")
            .background(
                Brush.verticalGradient(
                    listOf(
                        scheme.background,
                        scheme.primary.copy(alpha = 0.08f),
                        scheme.background,
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inset paddings come before `verticalScroll`, so the scroll viewport is already clear
        // of the status bar, the navigation bar and any cutout. All of the content scrolls inside
        // that inset area.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .displayCutoutPadding()
                .padding(horizontal = 28.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(44.dp))
            // The logo is decorative, so it has a null description. It is tinted with
            // `onBackground` so the drawable follows light and dark themes.
            Image(
                painterResource(id = R.drawable.mouse_head),
                contentDescription = null,
                modifier = Modifier.size(88.dp),
                colorFilter = ColorFilter.tint(scheme.onBackground),
            )
            Spacer(Modifier.height(24.dp))
            // The brand name does not pass through `home.text`, so it reads the same in every
            // language.
            Text("Mouse", fontSize = 34.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-1).sp)
            Spacer(Modifier.height(10.dp))
            Text(
                home.text("Добро пожаловать домой", "Welcome Home"),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                home.text(
                    "Твои сайты, комнаты и устройства.\nВсё в одном Доме.",
                    "Your websites, rooms and devices.\nAll in your Home.",
                ),
                style = MaterialTheme.typography.bodyLarge,
                color = scheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Language,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = scheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // The caption is one bilingual literal, so it can be read whichever language is
                // active.
                Text("Язык / Language", color = scheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Each chip takes `weight(1f)`, so the chips share the row equally. With two
            // languages, each chip gets half of the width left after the single 10dp gap. Top
            // alignment keeps the chip tops level if one label wraps.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                selectableLanguages.forEach { language ->
                    val selected = home.language == language.code
                    FilterChip(
                        selected = selected,
                        onClick = { home.chooseLanguage(language.code) },
                        label = { Text(language.label.replaceFirstChar { it.titlecase() }) },
                        leadingIcon = if (selected) {
                            { Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        } else {
                            null
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("welcome_language_" + language.code),
                        shape = RoundedCornerShape(14.dp),
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
            // The button runs `continueHome` directly. The 52dp minimum height keeps the main
            // action a large touch target.
            Button(
                onClick = continueHome,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("welcome_continue"),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text(
                    home.text("Начать пользоваться", "Start browsing"),
                    fontSize = 16.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The button calls `signIn` and leaves all handling to the caller.
            TextButton(
                onClick = signIn,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("welcome_sign_in"),
            ) {
                Text(home.text("Войти в Mouse ID", "Sign in to Mouse ID"))
            }
            Spacer(Modifier.height(8.dp))
            // This note tells the user that signing in can be skipped, which matches the continue
            // button above it that works without an account.
            Text(
                home.text(
                    "Аккаунт можно подключить позже",
                    "You can connect an account later",
                ),
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(28.dp))
        }
    }
}
