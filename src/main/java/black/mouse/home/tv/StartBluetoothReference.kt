/*
 * A zero-argument function object that casts its bound receiver to TvActivity and calls
 * startBluetooth on it.
 */
package black.mouse.home.tv

private class StartBluetoothReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "startBluetooth", "startBluetooth()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).startBluetooth()
    }
}
