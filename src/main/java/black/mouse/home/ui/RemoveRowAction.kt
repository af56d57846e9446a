/*
 * A click handler that only stores row in remove, and deletes nothing.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState
import black.mouse.home.vault.SiteLogin

internal fun removeRowAction(
    remove: MutableState<SiteLogin?>,
    row: SiteLogin
): () -> Unit = { remove.value = row }
