/*
 * Stores encoded preview bytes for one key through the controller's previewStore.
 */
package black.mouse.home.engine

internal class PreviewWriter(
    private val controller: HomeController,
    private val key: HomePreviewKey,
    private val bytes: ByteArray,
) {
    suspend fun write() {
        controller.previewStore.write(key, bytes)
    }
}
