/*
 * Draws one cell of the avatar picker grid from its index: it looks up the avatar, works out its
 * unlocked and selected flags, and shows a selectable card with the image, the label and a status
 * row. Selection, wallet access, the busy flag and the catalog sit in MutableState objects that
 * the caller owns. Reading them during composition makes a cell recompose when any of them
 * changes.
 */
package black.mouse.home.ui

import black.mouse.home.identity.HomeAvatarAccess

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import black.mouse.home.identity.HomeAvatar
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.model.HomeState

/**
 * The cell only reads these states, except selectedState, which a tap overwrites; every other cell
 * reads that state to drop its highlight.
 */
class AvatarPickerItemContent(
    private val items: List<HomeAvatar>,
    private val selectedState: MutableState<String>,
    private val accessState: MutableState<HomeAvatarAccess>,
    private val busyState: MutableState<Boolean>,
    private val strings: HomeState,
    private val catalogState: MutableState<HomeAvatarCatalog?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) = with(scope) {
        val avatar = items[index]
        // An avatar is unlocked only when its preset id is in the wallet's unlocked set; this
        // changes the icon shown, not whether the avatar can be selected.
        val unlocked = accessState.value.unlockedPresetIds.contains(avatar.presetId)
        val selected = selectedState.value == avatar.presetId
        // A selected cell gets the primary container fill and a 2 dp primary border, and the
        // others get a translucent fill and a 1 dp outline. Clicks are disabled while busyState is
        // true, and the remembered lambda is kept until the state or the avatar changes.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.48f))
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    RoundedCornerShape(16.dp),
                )
                .selectable(
                    selected = selected,
                    enabled = !busyState.value,
                    role = Role.RadioButton,
                    onClick = remember(selectedState, avatar) {
                        { selectedState.value = avatar.presetId }
                    },
                )
                .testTag("avatar_${avatar.presetId}")
                .padding(8.dp),
        ) {
            // The catalog must be loaded before any cell is composed; a null catalog throws here.
            AvatarAsset(catalogState.value!!, avatar, Modifier.size(68.dp))
            Text(avatar.label(strings.ru), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                modifier = Modifier.height(20.dp),
            ) {
                // The lock takes precedence, so a locked avatar shows it even when selected, and
                // an unlocked, unselected avatar shows no icon.
                if (!unlocked) {
                    Icon(Icons.Outlined.Lock, contentDescription = null, modifier = Modifier.size(12.dp))
                } else if (selected) {
                    Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(12.dp))
                }
                // The rare tag does not depend on the lock state and follows any icon in the
                // fixed-height row.
                if (avatar.rare) {
                    Text(strings.text("Редкий", "Rare"), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
