/*
 * A zero-argument function object that casts its bound receiver to TvActivity and calls
 * toggleAirMouse on it.
 */
package black.mouse.home.tv

private class ToggleAirMouseReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "toggleAirMouse", "toggleAirMouse()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).toggleAirMouse()
    }
}
