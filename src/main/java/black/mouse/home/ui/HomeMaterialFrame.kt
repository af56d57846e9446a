/*
 * Pairs a HomeMaterialRequest with an ImageBitmap in one record that is compared by value.
 */
package black.mouse.home.ui

import androidx.compose.ui.graphics.ImageBitmap

internal data class HomeMaterialFrame(
    val request: HomeMaterialRequest,
    val image: ImageBitmap
)
