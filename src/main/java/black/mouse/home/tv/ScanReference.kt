package black.mouse.home.tv

/**
 * A zero-argument function object bound to a TvActivity receiver that calls its scan method.
 */
private class ScanReference(receiver: Any?) :
    kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, TvActivity::class.java, "scan", "scan()V", 0),
    kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        (this.receiver as TvActivity).scan()
    }
}
