/*
 * Completion callback that clears the runtime's picker, whatever error it receives.
 */
package black.mouse.home.flash

internal class ClearPicker(private val runtime: FlashRuntime) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        runtime.picker = null
    }
}
