package black.mouse.home.tv

/**
 * A zero-argument function object that casts its bound receiver to TvActivity and calls
 * discoverMediaReceivers on it.
 */
private class DiscoverMediaReceiversReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "discoverMediaReceivers", "discoverMediaReceivers()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).discoverMediaReceivers()
    }
}
