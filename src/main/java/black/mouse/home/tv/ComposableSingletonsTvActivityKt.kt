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
  val titleLabel: @Composable () -> Unit = {
    Text("Mouse TV")
  }

  val bluetoothLabel: @Composable () -> Unit = {
    Text("Bluetooth")
  }

  /**
   * A null content description marks the icon as decorative for accessibility services.
   */
  val mouseIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Mouse, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * Shows the Unicode minus sign rather than an ASCII hyphen.
   */
  val minusLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212")
  }

  val plusLabel: @Composable RowScope.() -> Unit = {
    Text("+")
  }

  val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK", fontWeight = FontWeight.Bold)
  }
}
