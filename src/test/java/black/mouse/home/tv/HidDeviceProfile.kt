/*
 * A Robolectric shadow of BluetoothHidDevice for tests that list it in their Config shadows.
 * Registration, connection and report calls go to the BluetoothHidHost in the companion, while
 * replyReport and reportError only return true. A test must set host before the profile is used,
 * or the !! throws.
 */
package black.mouse.home.tv

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothHidDeviceAppQosSettings
import android.bluetooth.BluetoothHidDeviceAppSdpSettings
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.BluetoothHidHost

/** The host platform's HID Device profile, which Robolectric lacks: its calls reach the host stand-in. */
@Implements(BluetoothHidDevice::class)
class HidDeviceProfile {
    companion object {
        /**
         * Robolectric makes shadow instances itself, so the host is passed through this shared
         * field, which the test sets before launching the activity.
         */
        var host: BluetoothHidHost? = null
    }

    @Implementation
    fun registerApp(sdp: BluetoothHidDeviceAppSdpSettings, inQos: BluetoothHidDeviceAppQosSettings?, outQos: BluetoothHidDeviceAppQosSettings?,
        executor: Executor, callback: BluetoothHidDevice.Callback): Boolean = host!!.register(executor, callback)

    @Implementation fun unregisterApp(): Boolean = host!!.unregister()
    @Implementation fun connect(device: BluetoothDevice): Boolean = host!!.connect(device)
    @Implementation fun disconnect(device: BluetoothDevice): Boolean = host!!.disconnect(device)
    @Implementation fun sendReport(device: BluetoothDevice, id: Int, data: ByteArray): Boolean = host!!.report(device, id, data)
    /**
     * Replies and errors never reach the host, so a test cannot observe them.
     */
    @Implementation fun replyReport(device: BluetoothDevice, type: Byte, id: Byte, data: ByteArray): Boolean = true
    @Implementation fun reportError(device: BluetoothDevice, error: Byte): Boolean = true
}
