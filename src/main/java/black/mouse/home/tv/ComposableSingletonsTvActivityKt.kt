/*
 * Holds fixed composable lambdas so they can be reused: a title label, a Bluetooth label, an 18 dp
 * mouse icon, and the minus, plus and bold OK contents for row-scoped buttons.
 */
package black.mouse.home.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mouse
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTvActivityKt {
  val lambda_266258397: @Composable () -> Unit = {
    Text("Mouse TV")
  }

  val lambda1720195788: @Composable () -> Unit = {
    Text("Bluetooth")
  }

  /**
   * A null content description marks the icon as decorative for accessibility services.
   */
  val lambda1085380155: @Composable () -> Unit = {
    Icon(Icons.Outlined.Mouse, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * Shows the Unicode minus sign rather than an ASCII hyphen.
   */
  val lambda790741867: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }

  val lambda_579344013: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  val lambda_1422238218: @Composable RowScope.() -> Unit = {
    Text("OK", fontWeight = FontWeight.Bold)
  }
}
