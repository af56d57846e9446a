/*
 * Predicate that is true only when its argument implements DialogWindowProvider; null yields
 * false.
 */
package black.mouse.home.ui

import androidx.compose.ui.window.DialogWindowProvider

private object DialogWindowFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?): Boolean = p1 is DialogWindowProvider
}
