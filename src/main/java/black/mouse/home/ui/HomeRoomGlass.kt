/*
 * Renders a frosted-glass fill for panels placed over a brush-painted background.
 * HomeGlassBackground paints the brush, records its own root bounds into a remembered
 * HomeMaterialBackdrop and shares it through a composition local. homeMaterialGlass reads that
 * backdrop, measures its own node, and builds a request only when both sizes are positive.
 * renderHomeMaterial then repaints the backdrop region under the node on Dispatchers.Default and
 * passes its pixels to HomeRoomGlassPixels.render. The result is drawn clipped to a rounded
 * rectangle, and a semantics flag reports once it has been drawn.
 */
package black.mouse.home.ui

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.graphics.toArgb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Defaults to null, so homeMaterialGlass used outside HomeGlassBackground never builds a request
 * and only draws the translucent fallback.
 */
private val LocalHomeMaterialBackdrop = staticCompositionLocalOf<HomeMaterialBackdrop?> { null }

/**
 * Set by homeMaterialGlass to true only once the frame rendered for the current request has
 * actually been drawn.
 */
val HomeGlassMaterialReady = SemanticsPropertyKey<Boolean>("HomeGlassMaterialReady")

@Composable
fun HomeGlassBackground(
    background: Brush,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Keyed on the brush, so a new brush yields a fresh backdrop that holds the new brush.
    val backdrop = remember(background) { HomeMaterialBackdrop(background) }
    CompositionLocalProvider(LocalHomeMaterialBackdrop provides backdrop) {
        Box(
            modifier
                .background(background)
                .onGloballyPositioned { coordinates ->
                    backdrop.bounds =
                        Rect(
                            offset = coordinates.positionInRoot(),
                            size = androidx.compose.ui.geometry.Size(
                                coordinates.size.width.toFloat(),
                                coordinates.size.height.toFloat(),
                            ),
                        )
                },
            contentAlignment = Alignment.TopStart,
            content = content,
        )
    }
}

fun Modifier.homeMaterialGlass(
    radius: Dp,
    nested: Boolean = false,
): Modifier = composed {
    val backdrop = LocalHomeMaterialBackdrop.current
    var contentBounds by remember { mutableStateOf(Rect.Zero) }
    var drawnImage by remember { mutableStateOf<ImageBitmap?>(null) }
    val density = LocalDensity.current
    val radiusPx = with(density) { radius.toPx() }
    val bounds = backdrop?.bounds ?: Rect.Zero
    // Any zero-sized side, for example before the first layout pass, leaves the request null so
    // nothing is rendered.
    val request =
        if (backdrop != null &&
            bounds.width > 0f &&
            bounds.height > 0f &&
            contentBounds.width > 0f &&
            contentBounds.height > 0f
        ) {
            HomeMaterialRequest(
                brush = backdrop.brush,
                backdrop = bounds,
                bounds = contentBounds,
                radius = radiusPx,
                nested = nested,
            )
        } else {
            null
        }
    // Keyed on the request, so the render restarts whenever any of its fields changes.
    val frame by produceState<HomeMaterialFrame?>(
        initialValue = null,
        request,
    ) {
        // Clears the previous frame first, so the fallback fill shows while the new request
        // renders instead of an image of the wrong size.
        value = null
        if (request != null) {
            val image = withContext(Dispatchers.Default) {
                renderHomeMaterial(request)
            }
            // A null image, from a brush type the renderer does not handle, leaves the frame null.
            value = image?.let { HomeMaterialFrame(request, it) }
        }
    }
    // A frame is used only when its request compares equal (==) to the current one, so a frame
    // built for an older request is never drawn.
    val readyFrame = frame?.takeIf { it.request == request }?.image

    onGloballyPositioned { coordinates ->
        contentBounds = Rect(
            offset = coordinates.positionInRoot(),
            size = androidx.compose.ui.geometry.Size(
                coordinates.size.width.toFloat(),
                coordinates.size.height.toFloat(),
            ),
        )
    }.semantics(mergeDescendants = false) {
        set(
            HomeGlassMaterialReady,
            readyFrame != null && request != null && drawnImage === readyFrame,
        )
    }.drawWithCache {
        val clip = Path().apply {
            addRoundRect(
                RoundRect(
                    left = 0f,
                    top = 0f,
                    right = size.width,
                    bottom = size.height,
                    cornerRadius = CornerRadius(radiusPx),
                ),
            )
        }
        // Canvas state is saved and restored around the clip so the node's own content, drawn
        // later, is not clipped to the rounded shape.
        onDrawBehind {
            val savedDrawSize = drawContext.size
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(clip, ClipOp.Intersect)
                if (readyFrame != null) {
                    drawImage(
                        image = readyFrame,
                        dstSize = IntSize(
                            width = size.width.roundToInt().coerceAtLeast(1),
                            height = size.height.roundToInt().coerceAtLeast(1),
                        ),
                        filterQuality = FilterQuality.Medium,
                    )
                    // Writing the state only when the image changes avoids repeated writes on each
                    // draw; the write is what makes the semantics flag become true.
                    if (drawnImage !== readyFrame) {
                        drawnImage = readyFrame
                    }
                } else {
                    // Fallback fill: white at 10% alpha, drawn while no ready frame exists.
                    drawRect(Color.White.copy(alpha = 0.1f))
                }
            } finally {
                drawContext.canvas.restore()
                drawContext.size = savedDrawSize
            }
        }
    }
}

private fun renderHomeMaterial(request: HomeMaterialRequest): ImageBitmap? {
    val width = request.bounds.width
    val height = request.bounds.height
    // The plan supplies the scaled source size, the margin and the scale used below; homeWidth
    // is taken from the backdrop width.
    val plan = HomeRoomGlassPixels.plan(
        width = width,
        height = height,
        homeWidth = request.backdrop.width,
    )
    val sourceBitmap = Bitmap.createBitmap(
        plan.sourceWidth,
        plan.sourceHeight,
        Bitmap.Config.ARGB_8888,
    )
    val pixels = IntArray(plan.sourceWidth * plan.sourceHeight)
    try {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            when (val materialBrush = request.brush) {
                is ShaderBrush -> {
                    shader = materialBrush.createShader(request.backdrop.size)
                }
                is SolidColor -> color = materialBrush.value.toArgb()
                else -> return null
            }
        }
        // The source window starts one margin before the node's position relative to the backdrop;
        // for a node top of 300, a backdrop top of 100 and a margin of 8, sourceTop is 192.
        val sourceLeft = request.bounds.left - request.backdrop.left - plan.margin
        val sourceTop = request.bounds.top - request.backdrop.top - plan.margin
        android.graphics.Canvas(sourceBitmap).apply {
            // Scaling and then translating maps the layout point (sourceLeft, sourceTop) to the
            // bitmap's origin.
            scale(plan.scale, plan.scale)
            translate(-sourceLeft, -sourceTop)
            // The rectangle spans sourceWidth / scale layout pixels, so it fills the whole bitmap;
            // for example 50 source pixels at scale 0.5 cover 100 layout pixels.
            drawRect(
                sourceLeft,
                sourceTop,
                sourceLeft + plan.sourceWidth / plan.scale,
                sourceTop + plan.sourceHeight / plan.scale,
                paint,
            )
        }
        sourceBitmap.getPixels(
            pixels,
            0,
            plan.sourceWidth,
            0,
            0,
            plan.sourceWidth,
            plan.sourceHeight,
        )
    } finally {
        // The pixels have already been copied into the array, so the source bitmap can be freed
        // even when the brush check returned early.
        sourceBitmap.recycle()
    }
    val rendered = HomeRoomGlassPixels.render(pixels, plan, request.radius, request.nested)
    val outputBitmap = Bitmap.createBitmap(
        rendered,
        plan.width,
        plan.height,
        Bitmap.Config.ARGB_8888,
    )
    return outputBitmap.asImageBitmap()
}
