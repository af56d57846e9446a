/*
 * Connects to a TV endpoint and routes its events to the activity. Every step checks the epoch
 * ticket so that a stale or hidden attempt cannot touch the screen. The listener adopts the
 * pending client, records pointer support from the ready event, and applies state, pairing and
 * loss messages on the UI thread.
 */
package black.mouse.home.tv

import black.mouse.tvlink.TvClient
import black.mouse.tvlink.TvEndpoint
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun TvActivity.openConnection(
    endpoint: TvEndpoint,
    ticket: Long,
    readyPointer: AtomicBoolean,
): TvClient = TvClient.connect(
    endpoint,
    "Mouse Android",
    object : TvClient.Listener {
        // A pending client from a stale attempt or a hidden screen is closed instead of being
        // stored as the activity's client.
        override fun onConnecting(pending: TvClient) {
            if (epoch.get() != ticket || !visible) {
                pending.close()
            } else {
                client = pending
            }
        }

        override fun onEvent(event: Map<String, Any?>) {
            if (event["type"] == "ready") {
                val capabilities = event["capabilities"] as? List<*>
                // This is set before the UI-thread ticket check, so pointer support is recorded
                // even for a ready event that is then ignored.
                readyPointer.set(capabilities != null && "pointer" in capabilities)
            }
            runOnUiThread {
                if (epoch.get() != ticket || !visible) return@runOnUiThread
                when (event["type"]) {
                    "ready" -> updateState(event["state"])
                    "state" -> updateState(event["state"])
                    "pairing" -> setMessage(text(
                        "Подтверди подключение на телевизоре.",
                        "Approve this connection on the TV.",
                    ))
                    "disconnected", "error" -> {
                        stopAirMouse()
                        connected = false
                        busy = false
                        setMessage(text(
                            "Связь с пультом прервалась. Просмотр на ТВ продолжает работать самостоятельно.",
                            "Remote connection lost. Playback on the TV runs independently.",
                        ))
                    }
                }
            }
        }
    },
) {
    // Cancels the attempt once it is stale or the screen is hidden.
    epoch.get() != ticket || !visible
}
