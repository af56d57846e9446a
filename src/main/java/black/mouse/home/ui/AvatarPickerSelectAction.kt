/*
 * Click callback that marks an avatar as selected by writing its preset id into shared Compose
 * state.
 */
package black.mouse.home.ui

import androidx.compose.runtime.MutableState

import black.mouse.home.identity.HomeAvatar

internal class AvatarPickerSelectAction(
    private val avatar: HomeAvatar,
    private val selected: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        selected.value = avatar.presetId
    }
}
