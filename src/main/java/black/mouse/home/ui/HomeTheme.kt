/*
 * Builds the app's Material 3 theme from three parts: a variable font family at four weights, a
 * typography that puts that family into every default text style, and fixed light and dark color
 * schemes. MouseHomeTheme chooses a scheme from a theme string and installs it with the typography
 * in MaterialTheme. It then wraps the content so that touch feedback leaves out the pressed
 * ripple. BurrowIcon draws a fixed-size decorative image.
 */
package black.mouse.home.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each weight maps to one Font entry from the same variable font resource. Its variation setting
 * on the weight axis equals the declared weight, so a request for weight 600 draws the font's own
 * 600 instance instead of a synthesized one.
 */
@OptIn(ExperimentalTextApi::class)
private val HomeFont =
    FontFamily(
        listOf(400, 500, 600, 700).map { weight ->
            Font(
                resId = black.mouse.home.R.font.inter_variable,
                weight = FontWeight(weight),
                variationSettings = FontVariation.Settings(FontVariation.weight(weight))
            )
        }
    )

/**
 * Starts from the default Material typography and copies all fifteen styles with only fontFamily
 * replaced. Sizes, line heights and letter spacing therefore stay at the Material defaults.
 */
private val HomeTypography: Typography =
    Typography().let { base ->
        Typography(
            displayLarge = base.displayLarge.copy(fontFamily = HomeFont),
            displayMedium = base.displayMedium.copy(fontFamily = HomeFont),
            displaySmall = base.displaySmall.copy(fontFamily = HomeFont),
            headlineLarge = base.headlineLarge.copy(fontFamily = HomeFont),
            headlineMedium = base.headlineMedium.copy(fontFamily = HomeFont),
            headlineSmall = base.headlineSmall.copy(fontFamily = HomeFont),
            titleLarge = base.titleLarge.copy(fontFamily = HomeFont),
            titleMedium = base.titleMedium.copy(fontFamily = HomeFont),
            titleSmall = base.titleSmall.copy(fontFamily = HomeFont),
            bodyLarge = base.bodyLarge.copy(fontFamily = HomeFont),
            bodyMedium = base.bodyMedium.copy(fontFamily = HomeFont),
            bodySmall = base.bodySmall.copy(fontFamily = HomeFont),
            labelLarge = base.labelLarge.copy(fontFamily = HomeFont),
            labelMedium = base.labelMedium.copy(fontFamily = HomeFont),
            labelSmall = base.labelSmall.copy(fontFamily = HomeFont),
        )
    }

/**
 * Color roles not named here, such as error and tertiary, keep the defaults of lightColorScheme.
 */
private val Light: ColorScheme =
    lightColorScheme(
        primary = Color(0xFF595475),
        onPrimary = Color.White,
        primaryContainer = Color(0xFFE9E6F2),
        onPrimaryContainer = Color(0xFF302C43),
        secondary = Color(0xFF655F75),
        secondaryContainer = Color(0xFFECE9F2),
        onSecondaryContainer = Color(0xFF34303E),
        background = Color(0xFFF5F5F7),
        onBackground = Color(0xFF202126),
        surface = Color(0xFFFAFAFC),
        onSurface = Color(0xFF202126),
        surfaceVariant = Color(0xFFEEEFF3),
        onSurfaceVariant = Color(0xFF626570),
        outline = Color(0xFFD2D4DC),
        outlineVariant = Color(0xFFE2E3E8),
    )

/**
 * Overrides the same roles as Light; all other roles keep the defaults of darkColorScheme.
 */
private val Dark: ColorScheme =
    darkColorScheme(
        primary = Color(0xFFD0C9EB),
        onPrimary = Color(0xFF302B43),
        primaryContainer = Color(0xFF353047),
        onPrimaryContainer = Color(0xFFEEEAFC),
        secondary = Color(0xFFC6C1D6),
        secondaryContainer = Color(0xFF33313D),
        onSecondaryContainer = Color(0xFFE8E5F0),
        background = Color(0xFF25272C),
        onBackground = Color(0xFFF0F0F4),
        surface = Color(0xFF2B2C33),
        onSurface = Color(0xFFF0F0F4),
        surfaceVariant = Color(0xFF35353F),
        onSurfaceVariant = Color(0xFFC3C2CC),
        outline = Color(0xFF4B4D5A),
        outlineVariant = Color(0xFF353740),
    )

@Composable
fun MouseHomeTheme(
    theme: String,
    content: @Composable () -> Unit,
) {
    // Only the exact lowercase strings "dark" and "system" can give a dark scheme. Any other
    // value, including "light", a different case or a typo, gives the light scheme. For "system",
    // the choice follows the device's dark mode setting.
    val useDark =
        when (theme) {
            "dark" -> true
            "system" -> isSystemInDarkTheme()
            else -> false
        }
    MaterialTheme(
        colorScheme = if (useDark) Dark else Light,
        typography = HomeTypography,
    ) {
        // Placed inside MaterialTheme so that these composition-local values sit closer to the
        // content than anything MaterialTheme provides, and so take precedence.
        WithoutPressIndication(content)
    }
}

@Composable
fun BurrowIcon(modifier: Modifier = Modifier) {
    // A null contentDescription marks the image as decorative, so accessibility services skip it.
    // Fit keeps the image's aspect ratio inside the fixed 36 by 26 dp box, and the test tag lets
    // UI tests locate it.
    Image(
        painter = painterResource(id = black.mouse.home.R.drawable.home_burrow_figma),
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier =
            modifier
                .size(
                    width = 36.dp,
                    height = 26.dp,
                )
                .testTag("home_burrow_asset")
    )
}
