/*
 * Predicate that is true only when its argument implements DialogWindowProvider; null yields
 * false.
 */
package black.mouse.home.ui

import androidx.compose.ui.window.DialogWindowProvider

private object DialogWindowFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is DialogWindowProvider
}
