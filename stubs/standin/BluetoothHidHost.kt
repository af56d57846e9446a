/*
 * Stand-in for a Bluetooth HID host (a TV or computer the phone pairs with): the host's side of
 * Android's HID Device profile. It takes the app's registration, accepts a connection to its own
 * device and reads every report by its id (1 keyboard, 2 mouse, 3 consumer control) into the input
 * it stands for. The host platform hands the profile's calls to it.
 */
package standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile
import java.util.concurrent.Executor

class BluetoothHidHost(val device: BluetoothDevice) {
    /** The input the host read, in order: "key 40", "key up", "mouse 0 5 -3 0", "media 205", "media up". */
    val input = mutableListOf<String>()
    private var executor: Executor? = null
    private var callback: BluetoothHidDevice.Callback? = null
    private var connected = false
    /** False for a host that is away: it takes a connection request and never answers it. */
    var answers = true

    fun register(executor: Executor, callback: BluetoothHidDevice.Callback): Boolean {
        if (this.callback != null) return false
        this.executor = executor
        this.callback = callback
        executor.execute { callback.onAppStatusChanged(null, true) }
        return true
    }

    fun unregister(): Boolean {
        val registered = callback ?: return false
        executor!!.execute { registered.onAppStatusChanged(null, false) }
        callback = null
        connected = false
        return true
    }

    fun connect(peer: BluetoothDevice): Boolean {
        val registered = callback ?: return false
        if (peer != device) return false
        if (!answers) return true
        connected = true
        executor!!.execute {
            registered.onConnectionStateChanged(peer, BluetoothProfile.STATE_CONNECTING)
            registered.onConnectionStateChanged(peer, BluetoothProfile.STATE_CONNECTED)
        }
        return true
    }

    fun disconnect(peer: BluetoothDevice): Boolean {
        val registered = callback ?: return false
        if (peer != device || !connected) return false
        connected = false
        executor!!.execute { registered.onConnectionStateChanged(peer, BluetoothProfile.STATE_DISCONNECTED) }
        return true
    }

    fun report(peer: BluetoothDevice, id: Int, data: ByteArray): Boolean {
        if (!connected || peer != device) return false
        input += when {
            id == 1 && data.size == 8 -> data.drop(2).filter { it != 0.toByte() }.let { keys -> if (keys.isEmpty()) "key up" else "key " + keys.joinToString(" ") { "${it.toInt() and 0xFF}" } }
            id == 2 && data.size == 4 -> "mouse ${data[0].toInt() and 0x07} ${data[1]} ${data[2]} ${data[3]}"
            id == 3 && data.size == 2 -> ((data[0].toInt() and 0xFF) or (data[1].toInt() and 0xFF shl 8)).let { if (it == 0) "media up" else "media $it" }
            else -> return false
        }
        return true
    }
}
