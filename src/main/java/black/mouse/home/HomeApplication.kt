/*
 * Builds one shared GeckoRuntime on first access, after preparing renderer startup settings from
 * the device's hardware name. The filter controller and upload store are also created lazily.
 */
package black.mouse.home

import android.app.Application
import android.os.Build
import black.mouse.home.engine.HomeRendererStartupConfig
import black.mouse.home.engine.HomeUploadStore
import black.mouse.home.filter.FilterController
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings

class HomeApplication : Application() {
    /**
     * Stays null until runtime is first read. Volatile so that rendererStartupMetadata, read from
     * any thread, sees the value written inside the lazy initializer.
     */
    @Volatile
    private var configuredRenderer:
        HomeRendererStartupConfig.Metadata? = null

    internal val rendererStartupMetadata:
        HomeRendererStartupConfig.Metadata? get() = configuredRenderer

    val runtime: GeckoRuntime by lazy {
        val prepared =
            HomeRendererStartupConfig.prepare(Build.HARDWARE) {
                noBackupFilesDir
            }
        val settings = GeckoRuntimeSettings.Builder()
            .javaScriptEnabled(true)
            .remoteDebuggingEnabled(false)
            .consoleOutput(false)
            .loginAutofillEnabled(false)
        // Sets a config file only when prepare returns a path.
        prepared.configFilePath?.let(settings::configFilePath)
        // Recorded before the runtime is created.
        configuredRenderer =
            prepared.metadata
        GeckoRuntime.create(this, settings.build())
    }

    val filters: FilterController by lazy { FilterController(this) }
    internal val uploads: HomeUploadStore by lazy { HomeUploadStore(this) }
}
