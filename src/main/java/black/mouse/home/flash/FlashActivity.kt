/*
 * Hosts the Flash page. It binds FlashService, opens the runtime for its intent (the profile and
 * theme extras), shows the runtime's WebView, hands picker results back to the runtime, and
 * detaches from the runtime when it goes, so a transfer can go on in the service.
 */
package black.mouse.home.flash

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.activity.ComponentActivity

class FlashActivity : ComponentActivity() {
    private var service: FlashService? = null
    private var runtime: FlashRuntime? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = (binder as FlashService.LocalBinder).service
            open()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
            runtime = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindService(Intent(this, FlashService::class.java), connection, BIND_AUTO_CREATE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (service != null) open()
    }

    private fun open() {
        val host = service ?: return
        try {
            val next = host.open(intent)
            if (runtime !== next) runtime?.detach(this)
            runtime = next
            next.attach(this)
            setContentView(next.content)
        } catch (error: Exception) {
            Toast.makeText(this, error.message ?: "Флэш недоступен", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    @Deprecated("The runtime's pickers start activities for results")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        runtime?.pickerResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        runtime?.detach(this)
        runtime = null
        if (service != null) unbindService(connection)
        service = null
        super.onDestroy()
    }
}
