package black.mouse.home

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import platform.AndroidKeyStoreProvider

/** Robolectric calls this before each start of the app: the host's AndroidKeyStore stand-in goes in first. */
class HostPlatform : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        AndroidKeyStoreProvider.install()
    }
}
