/*
 * mediaText drops control and format characters, trims, and keeps 200 chars. mediaMillis rejects
 * NaN, infinite and negative input, and clamps before multiplying so the Long cannot overflow.
 */
@file:JvmName("MediaPlaybackStateKt")

package black.mouse.home.media

internal fun mediaText(value: String?): String = value.orEmpty()
    .filter { !it.isISOControl() && it.category != CharCategory.FORMAT }
    .trim()
    .take(200)

internal fun mediaMillis(seconds: Double): Long? =
    seconds.takeIf { it.isFinite() && it >= 0 }
        ?.coerceAtMost(Long.MAX_VALUE.toDouble() / 1000)
        ?.times(1000)
        ?.toLong()
