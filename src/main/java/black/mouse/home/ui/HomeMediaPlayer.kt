/*
 * Renders a now-playing card from one HomeMediaController.NowPlaying snapshot. The card shows a
 * title and source column that opens the source when tapped, and transport buttons that call
 * controller.media with the snapshot's sourceId. A seek slider appears only when the media can
 * seek and reports a positive duration. The slider position comes from the last reported position
 * plus a tick clock refreshed once a second while playing and while the activity is at least
 * STARTED. A drag overrides that position until release, when a single seekTo is sent.
 */
package black.mouse.home.ui

import android.graphics.Rect
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SkipNext
import androidx.compose.material.icons.outlined.SkipPrevious
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import black.mouse.home.MainActivity
import black.mouse.home.media.HomeMediaController
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

/**
 * When overview is true the card uses the material glass and the theme's onSurface ink. Otherwise
 * it uses glassFrame's foreground, if there is one, over a backdrop of white at 10% alpha.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun HomeMediaPlayer(
    activity: MainActivity,
    media: HomeMediaController.NowPlaying,
    overview: Boolean,
    glassFrame: PageGlass? = null,
    onBoundsChanged: (Rect) -> Unit = {},
) {
    val home = activity.home
    val controller = activity.controller
    val sourceId = media.sourceId
    // Interrupted and transitioning count as active, so the toggle shows Pause in those states as
    // well as while playing.
    val active = media.playing || media.interrupted || media.transitioning
    // Interrupted or transitioning always enable the toggle. Otherwise only the direction it would
    // act in matters: for example, playing with canPause false disables the toggle even if canPlay
    // is true.
    val canControl = media.interrupted || media.transitioning || if (media.playing) media.canPause else media.canPlay
    val ink = (if (!overview) glassFrame?.foreground else null) ?: MaterialTheme.colorScheme.onSurface
    // Private mode replaces both the source and the title with fixed text, so no host or track
    // name is shown.
    val source = if (media.privateMode) {
        home.text("Инкогнито", "Incognito")
    } else {
        // Blank parts are dropped and duplicates collapse, so host "a.com" with title "a.com"
        // gives "a.com". When both parts are blank the result is "Mouse".
        listOf(media.sourceHost, media.sourceTitle).filter { it.isNotBlank() }.distinct().joinToString(" · ").ifBlank { "Mouse" }
    }
    val title = if (media.privateMode) {
        home.text("Воспроизведение инкогнито", "Private playback")
    } else {
        // Falls back first to sourceTitle and then to the composed source string, so the title
        // line is never blank.
        media.title.ifBlank { media.sourceTitle }.ifBlank { source }
    }
    // A null duration hides the whole seek row, so media that cannot seek, or that reports 0 or a
    // negative length, shows only the buttons.
    val duration = media.durationMs?.takeIf { media.canSeek && it > 0L }
    // Order matters: playing wins over transitioning, which wins over interrupted. The result
    // feeds the card's stateDescription.
    val status = when {
        media.playing -> home.text("Воспроизводится", "Playing")
        media.transitioning -> home.text("Следующий трек…", "Next track…")
        media.interrupted -> home.text("Прервано", "Interrupted")
        else -> home.text("На паузе", "Paused")
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Corner radius scales with the available width, clamped to 12–20 dp.
        val radius = (maxWidth * 0.037037037f).coerceIn(12.dp, 20.dp)
        // The outer padding is a fraction of the width, so it scales with the card.
        // onGloballyPositioned comes after that padding and the glass but before the inner 4/6 dp
        // padding. The reported bounds therefore match the visible glass area, inner padding
        // included.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = maxWidth * 0.049074072f, end = maxWidth * 0.047222223f, bottom = 4.dp)
                .heightIn(min = 64.dp)
                .clip(RoundedCornerShape(radius))
                .then(
                    if (overview) Modifier.homeMaterialGlass(radius)
                    else Modifier.glassBackdrop(glassFrame, Color.White.copy(alpha = 0.10f), radius)
                )
                .testTag("home_media_player")
                .semantics { stateDescription = status }
                .onGloballyPositioned { coordinates ->
                    val bounds = coordinates.boundsInWindow()
                    // Window bounds are floats and are rounded to whole pixels for the android
                    // Rect. For example, a left of 10.6 becomes 11.
                    onBoundsChanged(
                        Rect(
                            bounds.left.roundToInt(),
                            bounds.top.roundToInt(),
                            bounds.right.roundToInt(),
                            bounds.bottom.roundToInt(),
                        )
                    )
                }
                .padding(horizontal = 4.dp, vertical = 6.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The whole text column is one tap target at least 48 dp tall, announced as a
                // button, that opens the source by sourceId.
                Column(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("home_media_source")
                        .clickable(
                            role = Role.Button,
                            onClickLabel = home.text("Открыть источник", "Open source"),
                        ) { controller.openMediaSource(sourceId) }
                        .padding(start = 8.dp, end = 4.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        title,
                        color = ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 20.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("home_media_title"),
                    )
                    Text(
                        source,
                        color = ink,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag("home_media_source_identity"),
                    )
                }
                // Previous and next are added only when the snapshot supports them. Stop is always
                // shown and never disabled.
                if (media.canPrevious) MediaPlayerAction(Icons.Outlined.SkipPrevious, home.text("Предыдущий трек", "Previous track"), "home_media_previous", ink) { controller.media.previousTrack(sourceId) }
                MediaPlayerAction(
                    if (active) Icons.Outlined.Pause else Icons.Outlined.PlayArrow,
                    if (active) home.text("Пауза", "Pause") else home.text("Воспроизвести", "Play"),
                    "home_media_toggle",
                    ink,
                    enabled = canControl,
                    prominent = true,
                ) {
                    controller.media.togglePlayback(sourceId)
                }
                if (media.canNext) MediaPlayerAction(Icons.Outlined.SkipNext, home.text("Следующий трек", "Next track"), "home_media_next", ink) { controller.media.nextTrack(sourceId) }
                MediaPlayerAction(Icons.Outlined.Stop, home.text("Остановить воспроизведение", "Stop playback"), "home_media_stop", ink) { controller.media.stopPlayback(sourceId) }
            }
            if (duration != null) {
                // Holds the in-progress drag value. Keying it on sourceId and duration drops a
                // stale drag when the source or its length changes.
                val dragPosition = remember(sourceId, duration) { mutableStateOf<Float?>(null) }
                val sliderInteraction = remember(sourceId, duration) { MutableInteractionSource() }
                // Only sourceId keys the tick clock, so a change in duration keeps the last tick
                // time.
                val tickTime = remember(sourceId) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
                // Restarts whenever playing flips. While paused no ticks run, so the displayed
                // position stays frozen. repeatOnLifecycle stops the loop when the activity drops
                // below STARTED and starts it again on return.
                LaunchedEffect(activity, sourceId, media.playing) {
                    if (!media.playing) return@LaunchedEffect
                    activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        while (isActive) {
                            tickTime.longValue = SystemClock.elapsedRealtime()
                            delay(1_000)
                        }
                    }
                }
                // Receives the last reported position, the time it was reported, the current tick,
                // the rate and the playing flag. It is recomputed whenever tickTime changes,
                // roughly once a second while playing.
                val displayPosition = mediaDisplayPosition(
                    media.positionMs,
                    duration,
                    media.positionUpdatedAtMs,
                    tickTime.longValue,
                    media.playbackRate,
                    media.playing,
                )
                // A drag value takes precedence over the computed position. Clamping pins an
                // overshoot to the end, so 185000 against a duration of 180000 shows 180000.
                val value = (dragPosition.value ?: displayPosition.toFloat()).coerceIn(0f, duration.toFloat())
                val seekColors = SliderDefaults.colors(
                    thumbColor = ink,
                    activeTrackColor = ink,
                    inactiveTrackColor = ink.copy(alpha = 0.24f),
                )
                // onValueChange ignores non-finite values. On release a single seek is sent with
                // the drag truncated to whole milliseconds and clamped to 0..duration. The drag is
                // then cleared so the slider follows the player again. If no drag value was
                // recorded, nothing is sent.
                Slider(
                    value = value,
                    onValueChange = { if (it.isFinite()) dragPosition.value = it },
                    onValueChangeFinished = {
                        dragPosition.value?.let { target ->
                            controller.media.seekTo(sourceId, target.toLong().coerceIn(0L, duration))
                        }
                        dragPosition.value = null
                    },
                    valueRange = 0f..duration.toFloat(),
                    colors = seekColors,
                    interactionSource = sliderInteraction,
                    thumb = {
                        Box(Modifier.size(12.dp, 48.dp), contentAlignment = Alignment.Center) {
                            // The visible thumb is 12 dp, but it sits in a 48 dp tall box so the
                            // touch area stays large.
                            SliderDefaults.Thumb(
                                interactionSource = sliderInteraction,
                                colors = seekColors,
                                thumbSize = DpSize(12.dp, 12.dp),
                            )
                        }
                    },
                    track = { state ->
                        SliderDefaults.Track(
                            sliderState = state,
                            colors = seekColors,
                            modifier = Modifier.height(4.dp),
                            drawStopIndicator = null,
                            thumbTrackGapSize = 0.dp,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(horizontal = 8.dp)
                        .testTag("home_media_seek")
                        .semantics {
                            contentDescription = home.text("Позиция воспроизведения", "Playback position")
                            // Built from value, so screen readers hear the dragged position during
                            // a drag, for example "1:05 / 3:00".
                            stateDescription = "${mediaTime(value.toLong())} / ${mediaTime(duration)}"
                        },
                )
            }
        }
    }
}

/**
 * Draws a 48 dp icon button tinted with ink, and at 38% of ink when disabled. meaning becomes the
 * content description and handle the test tag. prominent enlarges the icon from 22 to 28 dp.
 */
@Composable
private fun MediaPlayerAction(
    icon: ImageVector,
    meaning: String,
    handle: String,
    ink: Color,
    enabled: Boolean = true,
    prominent: Boolean = false,
    action: () -> Unit,
) {
    IconButton(
        onClick = action,
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = ink,
            disabledContentColor = ink.copy(alpha = 0.38f),
        ),
        modifier = Modifier
            .size(48.dp)
            .testTag(handle),
    ) {
        Icon(
            icon,
            contentDescription = meaning,
            modifier = Modifier.size(if (prominent) 28.dp else 22.dp),
        )
    }
}

/**
 * Formats milliseconds as minutes:seconds, with negative values treated as 0. Minutes are not
 * folded into hours, so 3_725_000 gives 62:05.
 */
private fun mediaTime(milliseconds: Long): String =
    milliseconds.coerceAtLeast(0L).let { total ->
        "${total / 60_000L}:${((total / 1_000L) % 60L).toString().padStart(2, '0')}"
    }
