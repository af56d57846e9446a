/*
 * Builds the avatar UI for a home profile: a trigger that offers the picker after onboarding, the
 * picker panel itself, and the small profile avatar with its settings row. Every entry point
 * checks canEditAvatar. That check ties editing to the active, non-private, unlocked profile and
 * to a matching guest or signed-in account. It is checked again after each background load,
 * because the profile or account can change in the meantime. The catalog and the per-profile
 * choice come from HomeAvatarCatalog and HomeAvatarChoiceStore, read on the IO dispatcher.
 * Signed-in accounts also pull their profile and unlocked avatars from the server. Background
 * results are tagged with the key they were loaded for and dropped if that key no longer matches.
 */
package black.mouse.home.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import black.mouse.home.MainActivity
import black.mouse.home.R
import black.mouse.home.identity.HomeAccountRepository
import black.mouse.home.identity.HomeAvatar
import black.mouse.home.identity.HomeAvatarAccess
import black.mouse.home.identity.HomeAvatarCatalog
import black.mouse.home.identity.HomeAvatarChoiceStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns true only when the account layer is ready, startup is unlocked, private mode is off, the
 * given profile is the active one, and the profile belongs to the current account state. A guest
 * phase accepts any profile starting with guest-. An authenticated phase accepts only
 * account-<accountId>, so with accountId 42 the profile must be exactly account-42. Any other
 * phase returns false. With the default argument, the active profile is compared with itself, so
 * only the other conditions matter.
 */
fun canEditAvatar(activity: MainActivity, profile: String = activity.home.profileKey): Boolean {
    val accountState = activity.account.state.value
    val signedIn = accountState.phase == "authenticated"
    val guestReady = accountState.phase == "guest" && profile.startsWith("guest-")
    val selectedAccount = signedIn && profile == "account-${accountState.accountId}"
    return activity.accountReady && !activity.startupLocked && !activity.home.privateMode &&
        activity.home.profileKey == profile && (guestReady || selectedAccount)
}

/**
 * Decides, once per profile, whether to offer the avatar picker after welcome is finished, and
 * does nothing while another panel is open. It reruns whenever an input to canEditAvatar, the
 * account avatar or the open panel changes. When no choice is completed, no preset is stored and
 * the server has no avatar, it calls the latest offer callback with the profile key. Otherwise it
 * marks the introduction complete and stops for this profile. Only that second branch sets
 * handled, so a later key change can repeat the offer until the choice is completed.
 */
@Composable
internal fun AvatarOnboardingOffer(activity: MainActivity, panel: HomePanel, offer: (String) -> Unit) {
    val home = activity.home
    val accountState by activity.account.state.collectAsStateWithLifecycle()
    val profileKey = home.profileKey
    // Keyed by the profile, so switching profiles lets the check run again for the new one.
    val handled = remember(profileKey) { mutableStateOf(false) }
    // Keeps the newest offer lambda, so the running effect calls it without restarting when the
    // caller passes a new one.
    val offered = rememberUpdatedState(offer)
    LaunchedEffect(
        profileKey, home.welcomeComplete, activity.accountReady, activity.startupLocked, home.privateMode,
        accountState.phase, accountState.accountId, accountState.avatar, panel
    ) {
        if (handled.value || !home.welcomeComplete || panel != HomePanel.NONE ||
            !canEditAvatar(activity, profileKey)) return@LaunchedEffect
        try {
            // Catalog and stored choice are read on the IO dispatcher. The check inside throws if
            // editability was lost before the reads, and that error lands in the silent catch
            // below.
            val (catalog, choice) = withContext(Dispatchers.IO) {
                check(canEditAvatar(activity, profileKey)) { "Аватар недоступен." }
                HomeAvatarCatalog.load(activity).let { it to HomeAvatarChoiceStore(activity, profileKey).read(it) }
            }
            // Checked again on return because the profile, account or private mode may have
            // changed while the reads ran; stale results are dropped.
            if (!canEditAvatar(activity, profileKey)) return@LaunchedEffect
            // The server avatar is read from the live account state at this moment rather than
            // from the collected value, so an avatar that arrived during the reads still counts.
            if (!choice.completed && choice.presetId == null && activity.account.state.value.avatar == null) {
                offered.value(profileKey)
            } else {
                // Аватар уже есть: знакомство отмечается завершённым.
                if (!choice.completed) {
                    // Writes completion against the loaded catalog only when it is not already
                    // recorded, so repeated runs do not rewrite it.
                    HomeAvatarChoiceStore(activity, profileKey).complete(catalog)
                }
                handled.value = true
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that leaving composition or a key change still cancels the effect,
            // instead of being swallowed by the generic catch below.
            throw cancellation
        } catch (_: Exception) {
            // Ошибка загрузки не блокирует первый запуск.
        }
    }
}

/**
 * Marks the active profile's avatar introduction complete against a freshly loaded catalog. check
 * throws IllegalStateException when the profile is not editable, so callers must handle that. The
 * catalog load and the store write run on the calling thread.
 */
internal fun finishAvatarIntroduction(activity: MainActivity) {
    val profileKey = activity.home.profileKey
    check(canEditAvatar(activity, profileKey))
    HomeAvatarChoiceStore(activity, profileKey).complete(HomeAvatarCatalog.load(activity))
}

/**
 * Shows the avatar picker for the active profile: a preview of the current selection, a grid of
 * catalog presets, an error area with retry, and Skip/Cancel and Save buttons. firstChoice only
 * changes the dismiss label. Save records the preset on the account when signed in, or in the
 * local choice store for a guest, and then calls done.
 * The saving callback gets true while a save runs, and false when it ends or the panel leaves
 * composition.
 */
@Composable
internal fun AvatarPickerPanel(
    activity: MainActivity,
    firstChoice: Boolean,
    done: () -> Unit,
    dismiss: () -> Unit,
    saving: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    val home = activity.home
    val profileKey = home.profileKey
    val account = activity.account.state.collectAsStateWithLifecycle()
    val accountState by account
    val scope = rememberCoroutineScope()
    // All panel state below is keyed by profileKey. A profile switch discards catalog, access,
    // selection, error and retry count together, and the new profile starts out loading.
    val catalogState = remember(profileKey) { mutableStateOf<HomeAvatarCatalog?>(null) }
    // Starts with no unlocked presets, so Save stays disabled until access arrives from the
    // catalog or the server.
    val access = remember(profileKey) { mutableStateOf(HomeAvatarAccess(emptySet())) }
    val selectedId = remember(profileKey) { mutableStateOf<String?>(null) }
    val submitting = remember(profileKey) { mutableStateOf(false) }
    val loading = remember(profileKey) { mutableStateOf(true) }
    val panelError = remember(profileKey) { mutableStateOf("") }
    // Incremented by the retry button. Because it is a key of the load effect, each increment
    // restarts the load.
    val loadAttempt = remember(profileKey) { mutableStateOf(0) }
    val notifySaving = rememberUpdatedState(saving)
    // Reports saving as false when the panel leaves composition or the profile changes, so the
    // caller never keeps a saving flag after the panel is gone.
    DisposableEffect(profileKey) { onDispose { notifySaving.value(false) } }
    // Loads catalog, stored choice and access whenever the profile, account id or retry count
    // changes. A non-editable profile skips loading entirely.
    LaunchedEffect(profileKey, accountState.accountId, loadAttempt.value) {
        if (!canEditAvatar(activity, profileKey)) return@LaunchedEffect
        loading.value = true
        panelError.value = ""
        try {
            val catalog = withContext(Dispatchers.IO) { HomeAvatarCatalog.load(activity) }
            // The stored choice is read against the catalog just loaded.
            val choice = withContext(Dispatchers.IO) { AvatarPickerChoiceLoader(activity, profileKey, catalog)() }
            // Drops all results if editability was lost during the IO work.
            if (!canEditAvatar(activity, profileKey)) return@LaunchedEffect
            catalogState.value = catalog
            // commonAccess gives the locally known unlocked set; for signed-in accounts, server
            // data below replaces it.
            access.value = catalog.commonAccess()
            // Аватар с сервера важнее локального выбора.
            selectedId.value = catalog.identify(accountState.avatar)?.presetId ?: choice.presetId
            // Для аккаунта профиль и доступ к аватарам обновляются с сервера.
            if (accountState.phase == "authenticated") {
                // Refreshes the profile from the server and replaces the selection with its
                // avatar's preset. When that avatar maps to no catalog preset, the selection
                // becomes null even if a local preset was set just above.
                val profile = activity.account.refreshProfile()
                if (canEditAvatar(activity, profileKey)) {
                    selectedId.value = catalog.identify(profile.avatar)?.presetId
                }
                // Fetches the server's avatar list and maps it to unlocked presets through
                // catalog.access. Each write is guarded because the user may switch profiles
                // during the request.
                val avatars = activity.account.request("GET", "/avatars")
                if (canEditAvatar(activity, profileKey)) {
                    access.value = catalog.access(avatars)
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            if (canEditAvatar(activity, profileKey)) {
                panelError.value = HomeAccountRepository.userMessage(error)
            }
        } finally {
            // Runs after success, failure and the early return inside try, so the retry button
            // becomes enabled again.
            loading.value = false
        }
    }
    // Renders nothing when the profile is not editable, which also hides an open panel after a
    // profile or account change.
    if (!canEditAvatar(activity, profileKey)) return
    val catalog = catalogState.value
    val selected = catalog?.find(selectedId.value.orEmpty())
    // Save requires the selected preset to be in the unlocked set. A selected but locked preset
    // still shows its preview, but it cannot be saved.
    val unlocked = selected != null && access.value.unlockedPresetIds.contains(selected.presetId)
    BoxWithConstraints(modifier = modifier.fillMaxWidth().testTag("avatar_picker")) {
        // Captured so the preview row and the error block can each be capped at 28% of the
        // available height. With 600dp available, each gets at most 168dp and the weighted grid
        // takes the rest.
        val contentMaxHeight = maxHeight
        Column(modifier = Modifier.fillMaxSize()) {
            if (selected != null) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(max = contentMaxHeight * 0.28f)
                        .padding(top = 8.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // selected comes from catalog?.find in this same composition, so a non-null
                    // selected means the catalog state is set.
                    AvatarAsset(catalogState.value!!, selected, Modifier.size(56.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            selected.label(home.ru), fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // Rare presets explain how to unlock them while locked and show the
                        // achievement once unlocked; all other presets get the neutral greeting.
                        val subtitle = when {
                            selected.rare && !unlocked -> home.text(
                                "Войди в один Mouse ID на двух устройствах",
                                "Sign in to one Mouse ID on two devices"
                            )
                            selected.rare -> home.text(
                                "Достижение «Два Дома» получено",
                                "Two Homes achievement earned"
                            )
                            else -> home.text(
                                "Твой новый сосед по Дому",
                                "Your new friend at Home"
                            )
                        }
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            } else {
                // Shown instead of the preview while no preset is selected.
                Text(
                    home.text(
                        "Можно сменить в профиле в любой момент.",
                        "You can change your choice in your profile anytime."
                    ),
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The grid's items come from the catalog and loading state that this composition read,
            // so a measure never asks for an item of a list the composition has not drawn.
            val loadingNow = loading.value
            // Adaptive columns fit as many cells of at least 88dp as the width allows. At 360dp
            // with 8dp spacing, (360 + 8) / (88 + 8) truncates to 3 columns, each widened to fill
            // the row.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(88.dp),
                modifier = Modifier.fillMaxWidth().weight(1f).testTag("avatar_grid"),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (catalog != null) {
                    // Items are keyed by presetId, which must be unique in the catalog because the
                    // lazy grid rejects duplicate keys. The key also keeps each cell's loaded
                    // artwork when the list changes.
                    items(catalog.items, key = { it.presetId }) { avatar ->
                        val isUnlocked = access.value.unlockedPresetIds.contains(avatar.presetId)
                        val name = avatar.label(home.ru)
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .testTag("avatar_option_${avatar.presetId}")
                                .clip(RoundedCornerShape(18.dp))
                                .background(
                                    when {
                                        // The selected color is checked before the locked one, so
                                        // a selected locked preset is highlighted like any other
                                        // selection.
                                        selectedId.value == avatar.presetId ->
                                            MaterialTheme.colorScheme.primaryContainer
                                        !isUnlocked -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
                                        else -> MaterialTheme.colorScheme.surface
                                    }
                                )
                                .border(
                                    width = if (selectedId.value == avatar.presetId) 2.dp else 1.dp,
                                    color = if (selectedId.value == avatar.presetId) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
                                    },
                                    shape = RoundedCornerShape(18.dp)
                                )
                                .clickable(enabled = !submitting.value) {
                                    selectedId.value = avatar.presetId
                                }
                                .padding(8.dp)
                                .semantics {
                                    // Marks the chosen cell as selected for accessibility services
                                    // and announces locked cells, since on screen that state is
                                    // shown only through color.
                                    if (selectedId.value == avatar.presetId) this.selected = true
                                    if (!isUnlocked) {
                                        stateDescription = home.text(
                                            "Закрыт", "Locked"
                                        )
                                    }
                                },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            AvatarAsset(
                                catalog = catalog,
                                avatar = avatar,
                                modifier = Modifier.size(62.dp)
                            )
                            Text(
                                name,
                                style = MaterialTheme.typography.bodySmall.merge(
                                    TextStyle(
                                        lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.4f,
                                        lineHeightStyle = LineHeightStyle(
                                            alignment = LineHeightStyle.Alignment.Center,
                                            trim = LineHeightStyle.Trim.None
                                        )
                                    )
                                ),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                                color = if (isUnlocked) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                } else if (loadingNow) {
                    // The spinner spans the full row and appears only while there is no catalog
                    // yet. After a failed first load, the grid stays empty and the error block
                    // below offers retry.
                    item("avatar-loading", span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }
            // Блок ошибки ограничен по высоте и прокручивается.
            if (panelError.value.isNotBlank()) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(max = contentMaxHeight * 0.28f)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        panelError.value,
                        modifier = Modifier.testTag("avatar_error").padding(vertical = 6.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Disabled while a load or save runs, so one tap restarts the load effect
                    // exactly once.
                    TextButton(
                        onClick = { loadAttempt.value += 1 },
                        modifier = Modifier.testTag("avatar_retry"),
                        enabled = !submitting.value && !loading.value
                    ) { Text(home.text("Повторить", "Try again")) }
                }
            }
            HorizontalDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Dismiss stays enabled during loading but not while saving, so the caller cannot
                // close the panel in the middle of a write.
                TextButton(
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                        .testTag("avatar_skip"),
                    enabled = !submitting.value, onClick = dismiss
                ) {
                    Text(
                        if (firstChoice) home.text("Пока пропустить", "Skip for now")
                        else home.text("Отмена", "Cancel"),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
                Button(
                    modifier = Modifier.weight(1.35f).heightIn(min = 48.dp)
                        .testTag("avatar_choose"),
                    enabled = selected != null && unlocked && !submitting.value,
                    onClick = {
                        val asset = selected ?: return@Button
                        val currentCatalog = catalogState.value ?: return@Button
                        submitting.value = true
                        notifySaving.value(true)
                        panelError.value = ""
                        // An account's preset is saved on the server, a guest's on the device;
                        // the action clears the saving flags on every exit.
                        scope.launch { AvatarPickerSaveAction(activity, profileKey, asset, currentCatalog, done, account, panelError, submitting, notifySaving)() }
                    }
                ) {
                    // While saving, a small spinner replaces the label, keeping the button size
                    // stable.
                    if (submitting.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else Text(
                        home.text("Сохранить", "Save"),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Draws one preset's artwork in a circle, loading the bitmap on the IO dispatcher through
 * loadAvatarBitmap. The result is paired with the preset id it was loaded for and shown only while
 * that id matches the current avatar. This way a reused call never shows the previous preset's
 * image while the new one loads. While loading, or when no bitmap comes back, only the empty
 * surface-colored circle is drawn.
 */
@Composable
internal fun AvatarAsset(
    catalog: HomeAvatarCatalog,
    avatar: HomeAvatar,
    modifier: Modifier
) {
    val context = LocalContext.current
    val artwork = produceState<Pair<String, Bitmap>?>(initialValue = null, avatar.presetId) {
        value = withContext(Dispatchers.IO) {
            AvatarAssetBitmapLoader(catalog, context, avatar)()?.second?.let { avatar.presetId to it }
        }
    }.value?.takeIf { it.first == avatar.presetId }?.second
    Box(
        modifier = modifier.clip(CircleShape).background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center
    ) {
        artwork?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Shows the active profile's avatar, preferring the account's server avatar from the media layer
 * and falling back to the locally stored preset. A change in profile, account avatar, phase, local
 * choice, private mode, startup lock or readiness reloads it. Results are tagged with the profile
 * key and shown only while that key is current and editable; otherwise the default head is drawn.
 * Private mode always shows the tinted head with an incognito description.
 */
@Composable
internal fun ProfileAvatar(
    activity: MainActivity,
    modifier: Modifier = Modifier.size(64.dp),
    defaultTint: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    val home = activity.home
    val accountState by activity.account.state.collectAsStateWithLifecycle()
    val profileKey = home.profileKey
    // One store per profile; remembering it keeps the observer subscription below stable across
    // recompositions.
    val choiceStore = remember(profileKey) { HomeAvatarChoiceStore(activity, profileKey) }
    // Изменение локального выбора перезагружает превью.
    val localChoiceRevision = remember(profileKey) { mutableStateOf(0) }
    // Subscribes to local choice changes. observe returns a close function, which onDispose calls
    // when the store changes or the composable leaves.
    DisposableEffect(choiceStore) {
        val close = choiceStore.observe { localChoiceRevision.value += 1 }
        onDispose(close)
    }
    val asset = accountState.avatar
    val phase = accountState.phase
    // Reading the counter here makes it a produceState key, so each local change reloads the
    // preview.
    val choiceRevision = localChoiceRevision.value
    val privateMode = home.privateMode
    val startupLocked = activity.startupLocked
    val accountReady = activity.accountReady
    val loaded = produceState<Pair<String, Bitmap>?>(
        initialValue = null,
        profileKey, asset, phase, choiceRevision, privateMode, startupLocked, accountReady
    ) {
        // Cleared first, so a stale bitmap is not shown while reloading or once the profile stops
        // being editable.
        value = null
        if (canEditAvatar(activity, profileKey)) {
            value = withContext(Dispatchers.IO) {
                val avatar = accountState.avatar
                val media = activity.account.media
                when {
                    // A server avatar is used only when both the media layer and an account id
                    // exist. If localAsset gives no bitmap, the result is null and the local
                    // preset is not tried.
                    avatar != null && media != null -> accountState.accountId?.let { accountId ->
                        media.localAsset(accountId, avatar)?.bitmap?.let { profileKey to it }
                    }
                    else -> HomeAvatarCatalog.load(activity).let { catalog -> choiceStore.read(catalog).presetId?.let { presetId ->
                        // A stored preset is shown only if the catalog still contains it and
                        // commonAccess unlocks it. Editability is checked both before and after
                        // the bitmap load.
                        catalog.find(presetId)?.let { preset ->
                            if (canEditAvatar(activity, profileKey) && catalog.commonAccess()
                                    .unlockedPresetIds.contains(presetId)
                            ) {
                                AvatarAssetBitmapLoader(catalog, activity, preset)()?.second
                                    ?.takeIf { canEditAvatar(activity, profileKey) }?.let { profileKey to it }
                            } else null
                        }
                    } }
                }
            }
        }
    }.value?.takeIf { it.first == profileKey && canEditAvatar(activity, profileKey) }?.second
    // In private mode canEditAvatar is false, so nothing was loaded; the fixed head is shown with
    // its own description.
    if (privateMode) {
        Image(
            painter = painterResource(R.drawable.mouse_head),
            contentDescription = home.text("Инкогнито", "Incognito"),
            modifier = modifier.testTag("profile_avatar_private"),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(defaultTint)
        )
    } else ProfileAvatarArtwork(
        bitmap = loaded,
        description = home.text("Твой Маус", "Your Mouse"),
        modifier = modifier,
        defaultTint = defaultTint
    )
}

/**
 * Renders a bitmap clipped to a circle on a surface-variant background, or the tinted default head
 * when the bitmap is null. The default head has no content description, and the test tag shows
 * which branch was drawn.
 */
@Composable
internal fun ProfileAvatarArtwork(
    bitmap: Bitmap?,
    description: String?,
    modifier: Modifier,
    defaultTint: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    if (bitmap == null) {
        Image(
            painter = painterResource(R.drawable.mouse_head),
            contentDescription = null,
            modifier = modifier.testTag("profile_avatar_default"),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(defaultTint)
        )
    } else {
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .testTag("profile_avatar_selected"),
            contentAlignment = Alignment.Center
        ) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Adds the profile row with the avatar and a button that calls choose. For signed-in accounts, it
 * refreshes the profile from the server whenever the profile, account id or phase changes, and
 * ignores failures other than cancellation. The row is hidden entirely when the active profile
 * cannot edit its avatar.
 */
@Composable
internal fun AvatarProfileSection(activity: MainActivity, choose: () -> Unit) {
    val accountState by activity.account.state.collectAsStateWithLifecycle()
    val profileKey = activity.home.profileKey
    LaunchedEffect(profileKey, accountState.accountId, accountState.phase) {
        if (canEditAvatar(activity) && accountState.phase == "authenticated") {
            try {
                activity.account.refreshProfile()
            } catch (cancellation: CancellationException) {
                // Rethrown so that a key change or leaving composition still cancels the refresh.
                throw cancellation
            } catch (_: Exception) {
                // Ошибка обновления профиля не мешает показу раздела.
            }
        }
    }
    if (!canEditAvatar(activity)) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileAvatar(activity)
        Spacer(Modifier.width(12.dp))
        OutlinedButton(
            modifier = Modifier.heightIn(min = 48.dp).testTag("profile_choose_mouse"),
            onClick = choose
        ) {
            Text(activity.home.text("Выбрать Мауса", "Choose your Mouse"))
        }
    }
}
