/*
 * Returns the devices found by dlna.discover, unwrapped with get().
 */
package black.mouse.home.tv

internal suspend fun TvActivity.discoverMediaReceiverDevices(): List<DlnaController.Device> =
    dlna.discover(6000).get()
